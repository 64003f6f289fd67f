// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an interstitial, shown as a plain
// full-screen ad (displayed, impression; closed by its close button).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInFullscreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        load(config.mListener, config.mBid);
    }

    public boolean show() {
        boolean shown = showFullScreen("Audience Network interstitial " + mPlacementId, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        if (!shown) {
            return false;
        }
        // Both callbacks run before show returns; the SDK reports them once its ad activity is on
        // screen.
        mListener.onInterstitialDisplayed(this);
        if (mListener != null) {
            mListener.onLoggingImpression(this);
        }
        return true;
    }

    public class InterstitialAdLoadConfigBuilder {
        private final InterstitialLoadAdConfig mConfig = new InterstitialLoadAdConfig();

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            mConfig.mListener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            mConfig.mBid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return mConfig;
        }
    }

    public static class InterstitialLoadAdConfig {
        private InterstitialAdListener mListener;
        private String mBid;
    }
}
