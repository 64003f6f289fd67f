/*
 * Wraps one bidding platform's custom event for a single ad type and relays its results to a
 * Listener. The constructor resolves the platform and its network unit id from the info map.
 * loadBid() then starts the request through a lazily built custom event, which reports back
 * through handleBidResponse or handleBidResponseFailure. Those callbacks are re-posted to the main
 * thread, where the received bid is stored and forwarded. After the auction, notifyWin/notifyLoss
 * tell the custom event the outcome once, and invalidate() releases the custom event.
 */
package com.melteno.strategy.inhouse.bidding;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdBidFactory;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

public class DGAdBidAdapter implements DGAdBidCustomEvent.Listener {
    protected String mPlatformId;
    protected String mNetworkUnitId;
    protected DGAdPlatform mPlatform;
    protected Map<String, Object> mInfo;
    protected DGAdType mAdType;
    protected DGAdBidCustomEvent mCustomEvent = null;
    protected DGAdBid mBid;

    /**
     * Shared by notifyWin and notifyLoss, so only the first outcome of either kind reaches the
     * custom event.
     */
    private boolean mNotified = false;
    private Listener mListener = null;

    public interface Listener {
        void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid);

        void handleBidResponseFailure(DGAdBidAdapter adapter, String error);
    }

    public DGAdBid getBid() {
        return mBid;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    public DGAdType getAdType(){
        return mAdType;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public String getNetworkUnitId() {
        return mNetworkUnitId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Builds the custom event on first use, and again after invalidate() clears it.
     */
    public DGAdBidCustomEvent getCustomEvent() {
        if (mCustomEvent == null) {
            mCustomEvent = DGAdBidFactory.buildCustomEvent(mPlatform);
        }

        return mCustomEvent;
    }

    /**
     * Sets the flag before calling the custom event, so a repeat call only logs instead of
     * notifying twice.
     */
    public void notifyWin() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyWin();
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag " + mAdType + " bidding notifyWin: " + mPlatformId + " " + mBid.getPrice());

        } else {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag %s bidding notifyWin: already notified");
        }

    }

    public void notifyLoss() {
        if (!mNotified) {
            mNotified = true;
            getCustomEvent().notifyLoss();
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag " + mAdType + " bidding notifyLoss: " + mPlatformId + " " + mBid.getPrice());
        } else {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "AdTag %s bidding notifyLoss: already notified");
        }
    }

    /**
     * Must run on the UI thread. A success arrives later through handleBidResponse, but an
     * exception thrown while starting the load is reported to the listener right away as
     * INTERNAL_ERROR and then passed to DGAdHandler.
     */
    public void loadBid() {
        DGAdAssert.checkUiThread();
        try {
            getCustomEvent().loadBid(
                    DGAdUtils.getContext(),
                    getAdType(),
                    this,
                    getInfo()
            );
        } catch (Exception e) {
            if (mListener != null){
                mListener.handleBidResponseFailure(this, DGAdErrorCode.INTERNAL_ERROR.toString());
            }
            DGAdHandler.INSTANCE.onException(e);
        }
    }

    /**
     * info must be non-null. The platform id is mapped to a platform and its placement key. If
     * that key is empty or absent from info, mNetworkUnitId stays null and only a log line records
     * it.
     */
    public DGAdBidAdapter(String platformId, Map<String, Object> info, DGAdType adType) {
        DGAdAssert.checkNotNull(info);

        mInfo = info;
        mAdType = adType;

        mPlatformId = platformId;
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        String adPlacementKey = DGAdConfig.getSdkPlacmentKey(mPlatform);

        if(TextUtils.isEmpty(adPlacementKey) || !info.containsKey(adPlacementKey)) {
            DGAdLog.INSTANCE.e("DGAdBidAdapter", "mSdkPlacementId init failed!platformId=" + platformId + ",info=%s" + info);
        } else {
            // The value under the placement key must be a String, otherwise this cast throws.
            mNetworkUnitId = (String) info.get(adPlacementKey);
        }
    }

    /**
     * Leaves every field null for subclasses to fill in.
     */
    protected DGAdBidAdapter() {
    }

    /**
     * Exceptions from onInvalidate are logged, not rethrown, and the reference is cleared either
     * way. mNotified is not reset.
     */
    public void invalidate() {
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdLog.INSTANCE.e("DGAdBidAdapter", "Invalidating a custom event threw an exception:" + e);
            }
        }

        mCustomEvent = null;
    }

    /**
     * DGAdBidCustomEvent.Listener
     */
    @Override
    public void handleBidResponse(DGAdBid dgAdBid) {
        // Captured because `this` inside the Runnable would refer to the anonymous class, not the
        // adapter.
        DGAdBidAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            DGAdBid bid = dgAdBid;

            @Override
            public void run() {
                // Stored on the main thread before the listener runs, so getBid() inside the
                // callback returns this bid.
                mBid = bid;
                if (mListener != null) {
                    mListener.handleBidResponse(self, bid);
                }
            }
        });
    }

    @Override
    public void handleBidResponseFailure(String errorCode) {
        DGAdBidAdapter self = this;
        // Unlike a success, a failure leaves mBid untouched.
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            String error = errorCode;

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.handleBidResponseFailure(self, error);
                }
            }
        });
    }
}
