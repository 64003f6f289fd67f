// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a rewarded video that loads a plain ad,
// shows it as a plain full-screen ad (impression; completed and closed by its close button) and calls its
// listener back on the main thread. A bid payload must come from a bid made for the same placement.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.StandInAds;

public class RewardedVideoAd implements Ad {
    private final Context mContext;
    private final String mPlacementId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;
    private boolean mInvalidated = false;

    public RewardedVideoAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(final RewardedVideoLoadAdConfig config) {
        mListener = config.mListener;
        Log.i("RewardedVideoAd", "load " + mPlacementId + (config.mBid != null ? " with bid " + config.mBid : ""));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (config.mBid != null && !config.mBid.startsWith(mPlacementId + ":")) {
                    mListener.onError(RewardedVideoAd.this, new AdError(1001, "No fill for bid payload"));
                    return;
                }
                mLoaded = true;
                mListener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public boolean isAdInvalidated() {
        return mInvalidated;
    }

    public boolean show() {
        if (!mLoaded || mInvalidated) {
            return false;
        }
        mInvalidated = true;
        StandInAds.showFullScreen((Activity) mContext, "Audience Network rewarded video " + mPlacementId, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoCompleted();
                }
                if (mListener != null) {
                    mListener.onRewardedVideoClosed();
                }
            }
        });
        mListener.onLoggingImpression(this);
        return true;
    }

    public void destroy() {
        mListener = null;
        mInvalidated = true;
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
