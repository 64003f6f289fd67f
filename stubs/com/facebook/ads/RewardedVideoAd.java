// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a rewarded video, shown as a plain
// full-screen ad (impression; completed and closed by its close button).
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInFullscreenAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        load(config.mListener, config.mBid);
    }

    public boolean show() {
        boolean shown = showFullScreen("Audience Network rewarded video " + mPlacementId, new Runnable() {
            @Override
            public void run() {
                // Completion is reported when the close button is pressed, however briefly the ad
                // was up, while the SDK reports it only when the video finishes; an extended
                // listener never gets onRewardedVideoActivityDestroyed here.
                if (mListener != null) {
                    mListener.onRewardedVideoCompleted();
                }
                if (mListener != null) {
                    mListener.onRewardedVideoClosed();
                }
            }
        });
        if (!shown) {
            return false;
        }
        mListener.onLoggingImpression(this);
        return true;
    }

    public class RewardedVideoAdLoadConfigBuilder {
        private final RewardedVideoLoadAdConfig mConfig = new RewardedVideoLoadAdConfig();

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            mConfig.mListener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            mConfig.mBid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return mConfig;
        }
    }

    public static class RewardedVideoLoadAdConfig {
        private RewardedVideoAdListener mListener;
        private String mBid;
    }
}
