package com.melteno.columbusadapter.columbus;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.columbusadapter.columbus.delegate.DCBannerDelegate;
import com.melteno.columbusadapter.columbus.delegate.DCNativeDelegate;

/**
 * The Columbus custom network adapter that MAX creates by this class name: banners and native ads,
 * each through its delegate.
 */
public class MaxColumbusAdapter extends MaxColumbusBasicAdapter implements MaxAdViewAdapter, MaxNativeAdAdapter {
    private final DCBannerDelegate bannerDelegate = new DCBannerDelegate();
    private final DCNativeDelegate nativeDelegate = new DCNativeDelegate();

    public MaxColumbusAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat format, Activity activity,
                             MaxAdViewAdapterListener listener) {
        bannerDelegate.loadAdViewAd(parameters, format, activity, listener);
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity,
                             MaxNativeAdAdapterListener listener) {
        nativeDelegate.loadNativeAd(parameters, activity, listener);
    }

    @Override
    public void onDestroy() {
        bannerDelegate.onDestroy();
        nativeDelegate.onDestroy();
    }
}
