// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an interstitial that loads a plain ad,
// shows it as a plain full-screen ad (displayed, impression; closed by its close button) and calls its
// listener back on the main thread. A bid payload must come from a bid made for the same placement.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.StandInAds;

public class InterstitialAd implements Ad {
    private final Context mContext;
    private final String mPlacementId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mLoaded = false;
    private boolean mInvalidated = false;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(final InterstitialLoadAdConfig config) {
        mListener = config.mListener;
        Log.i("InterstitialAd", "load " + mPlacementId + (config.mBid != null ? " with bid " + config.mBid : ""));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (config.mBid != null && !config.mBid.startsWith(mPlacementId + ":")) {
                    mListener.onError(InterstitialAd.this, new AdError(1001, "No fill for bid payload"));
                    return;
                }
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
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
        StandInAds.showFullScreen((Activity) mContext, "Audience Network interstitial " + mPlacementId, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        mListener.onInterstitialDisplayed(this);
        if (mListener != null) {
            mListener.onLoggingImpression(this);
        }
        return true;
    }

    public void destroy() {
        mListener = null;
        mInvalidated = true;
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
