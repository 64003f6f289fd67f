// Stand-in for the AppLovin MAX SDK: what its interstitial and rewarded ads share (load one ad at a
// time, show it once as a plain full-screen dialog that pays the unit's revenue, StandInMax.revenue, on
// display and takes a tap as a click).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

abstract class StandInFullscreenAd {
    protected final String adUnitId;
    protected final Activity activity;
    private final MaxAdFormat format;
    private final Map<String, Object> localExtras = new HashMap<>();
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;

    StandInFullscreenAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        if (loading || loadedAd != null) return;
        loading = true;
        StandInMax.post(() -> {
            MaxError error = StandInMax.checkCanLoad(activity);
            if (error != null) {
                loadFailed(error);
                return;
            }
            StandInMax.fillFullScreen(activity, format, adUnitId, localExtras, ad -> {
                loading = false;
                loadedAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }, this::loadFailed);
        });
    }

    private void loadFailed(MaxError error) {
        loading = false;
        if (listener != null) listener.onAdLoadFailed(adUnitId, error);
    }

    public void showAd(Activity showActivity) {
        final MaxAd ad = loadedAd;
        // Showing with nothing loaded does nothing here, while MAX reports it to the listener's
        // onAdDisplayFailed.
        if (ad == null) return;
        loadedAd = null;
        StandInMax.showFullScreen(showActivity, ad, () -> {
            if (listener != null) listener.onAdClicked(ad);
        }, () -> onClosed(ad));
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    protected void onClosed(MaxAd ad) {
        if (listener != null) listener.onAdHidden(ad);
    }
}
