/*
 * Base for interstitial ads. A subclass loads with a listener, reports whether it is ready, shows
 * the ad and reports load, show, dismiss, click, leave-app, expiry and revenue events through
 * Listener.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

/**
 * DGAdInterstitialCustomEvent-插页广告
 */
public abstract class DGAdInterstitialCustomEvent extends DGAdCustomEvent {
    /**
     * The listener is passed directly to the load call, which is separate from the one stored by
     * setAdListener.
     */
    public abstract void loadInterstitial(final Context context,
                                          final Listener customEventListener,
                                          final Map<String, Object> info);

    public abstract void showInterstitial();

    public abstract boolean isReady();


    // 广告事件监听
    private Listener mAdListener = null;

    public Listener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(Listener l) {
        mAdListener = l;
    }

    /**
     * Load success carries the creative id and the platform that actually served the ad.
     */
    public interface Listener {
        public void onInterstitialLoaded(String creativeId, DGAdPlatform platformId);

        public void onInterstitialFailed(DGAdErrorCode errorCode);

        public void onInterstitialShown();

        public void onInterstitialDismissed();

        public void onInterstitialClicked();

        public void onLeaveApplication();

        public void onInterstitialExpired();

        /**
         * Revenue is reported as an eCPM value with its currency.
         */
        public void onRevenuePaid(double ecpm, String currency);
    }
}
