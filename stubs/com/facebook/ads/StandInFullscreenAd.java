// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): what its interstitial and rewarded video
// share. An ad loads a plain ad for its placement, calls its listener back on the main thread and shows once
// as a plain full-screen ad that takes a tap as a click. A bid payload must come from a bid made for the same
// placement.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.StandInAds;

abstract class StandInFullscreenAd<L extends AdListener> implements Ad {
    private final Context mContext;
    protected final String mPlacementId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected L mListener;
    private boolean mLoaded = false;
    private boolean mInvalidated = false;

    StandInFullscreenAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    void load(L listener, final String bid) {
        mListener = listener;
        Log.i(getClass().getSimpleName(), "load " + mPlacementId + (bid != null ? " with bid " + bid : ""));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                // Without a bid every load fills, while the SDK can answer any request with no
                // fill (error 1001); with a bid, only the placement prefix is checked.
                if (bid != null && !bid.startsWith(mPlacementId + ":")) {
                    mListener.onError(StandInFullscreenAd.this, new AdError(1001, "No fill for bid payload"));
                    return;
                }
                mLoaded = true;
                mListener.onAdLoaded(StandInFullscreenAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public boolean isAdInvalidated() {
        return mInvalidated;
    }

    /** Shows the loaded ad once; false when there is none. onClosed runs when its close button is pressed. */
    boolean showFullScreen(String title, Runnable onClosed) {
        if (!mLoaded || mInvalidated) {
            return false;
        }
        mInvalidated = true;
        // The context given to the constructor must be an Activity, or show throws
        // ClassCastException, while the SDK's ads take any Context.
        StandInAds.showFullScreen((Activity) mContext, title, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdClicked(StandInFullscreenAd.this);
                }
            }
        }, onClosed);
        return true;
    }

    public void destroy() {
        mListener = null;
        mInvalidated = true;
    }
}
