/*
 * Every MAX call is first checked with AdapterChannelBlocker under a format name and, for loads,
 * the placement id. A blocked call is answered at once with a failure and never reaches Columbus.
 * Otherwise initialization goes to the base adapter and loads go to the banner or native delegate.
 * The adapter owns both delegates for as long as it lives.
 */
package com.melteno.columbusadapter.columbus;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.columbusadapter.columbus.delegate.DCBannerDelegate;
import com.melteno.columbusadapter.columbus.delegate.DCNativeDelegate;
import com.melteno.strategy.max.AdapterChannelBlocker;

/**
 * The Columbus custom network adapter that MAX creates by this class name: banners and native ads,
 * each through its delegate, unless the ad config closes the Columbus channel.
 */
public class MaxColumbusAdapter extends MaxColumbusBasicAdapter implements MaxAdViewAdapter, MaxNativeAdAdapter {
    /** The channel name of FunctionClose_ entries in the ad config. */
    private static final String CHANNEL = "columbus";

    /**
     * Created with the adapter and released together in onDestroy.
     */
    private final DCBannerDelegate bannerDelegate = new DCBannerDelegate();
    private final DCNativeDelegate nativeDelegate = new DCNativeDelegate();

    public MaxColumbusAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener) {
        // When the channel is blocked, MAX is told that initialization failed, and
        // super.initialize is not called.
        if (AdapterChannelBlocker.isBlocked("init", CHANNEL)) {
            listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, "Columbus is closed by the ad config");
            return;
        }
        super.initialize(parameters, activity, listener);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat format, Activity activity,
                             MaxAdViewAdapterListener listener) {
        // The check also takes the placement id, so the outcome can differ by unit. A blocked unit
        // is reported to MAX as NO_FILL, and the banner delegate is not asked.
        if (AdapterChannelBlocker.isBlocked("banner", CHANNEL, parameters.getThirdPartyAdPlacementId())) {
            listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            return;
        }
        bannerDelegate.loadAdViewAd(parameters, format, activity, listener);
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity,
                             MaxNativeAdAdapterListener listener) {
        // Same check for native ads under the "native" name, with the same NO_FILL answer.
        if (AdapterChannelBlocker.isBlocked("native", CHANNEL, parameters.getThirdPartyAdPlacementId())) {
            listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
            return;
        }
        nativeDelegate.loadNativeAd(parameters, activity, listener);
    }

    @Override
    public void onDestroy() {
        // Releases both delegates.
        bannerDelegate.onDestroy();
        nativeDelegate.onDestroy();
    }
}
