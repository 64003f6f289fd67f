/*
 * Adapts a platform-specific interstitial custom event, built by the factory for this adapter's
 * platform, to the shared DGAdAdapter load, bid and invalidate lifecycle, and adds showing. loadAd
 * tells the listener a load is starting and then asks the custom event to load. The event answers
 * through the Listener callbacks implemented here, which repost through DGAdHandler.postInMain
 * before they update base state and forward to the adapter's own Listener. Revenue reports can
 * raise the stored floor eCPM before they are forwarded. After invalidate drops the custom event,
 * the adapter reads as invalidated and expired, showAd only logs, and loadAd reports
 * INTERNAL_ERROR.
 */
package com.melteno.strategy.inhouse.dgAdapter;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdInterstitialFactory;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

public class DGAdInterstitialAdapter extends DGAdAdapter implements DGAdInterstitialCustomEvent.Listener {
    /**
     * Read when each posted callback runs, so setListener also affects callbacks that are queued
     * but have not run yet.
     */
    private Listener mListener = null;
    private DGAdInterstitialCustomEvent mCustomEvent = null;

    /**
     * Leaves mCustomEvent null, so an adapter built this way is invalidated and expired from the
     * start, and showAd only logs.
     */
    protected DGAdInterstitialAdapter() {
    }

    public DGAdInterstitialAdapter(String instanceUnitId, Map<String, Object> info, DGAdType instanceType, Listener listener) {
        super(instanceUnitId, info, instanceType);

        mListener = listener;
        // The event gets this adapter as its listener; that is how load results, show events and
        // revenue come back here.
        mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        // Falls back to the placement id the event reads from info only when the base class left
        // the unit id null or empty.
        if (TextUtils.isEmpty(mNetworkUnitId)) {
            mNetworkUnitId = mCustomEvent.sdkPlacementId(info);
        }
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void showAd() {
        DGAdAssert.checkUiThread();

        // Neither mLoaded nor isExpired is checked here; the show request goes straight to the
        // custom event.
        if (mCustomEvent != null) {
            mCustomEvent.showInterstitial();
        } else {
            DGAdLog.INSTANCE.e("DGAdInterstitialAdapter", "DGAdInterstitialAdapter: mCustomEvent == null! " + mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();

        // The invalid state is reported as INTERNAL_ERROR through the normal posted failure path,
        // and onInterstitialStartLoad is never sent for it.
        if (isInvalidated()) {
            DGAdLog.INSTANCE.e("DGAdInterstitialAdapter", "Try to loadAd on invalidated state!");
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Clearing mLoaded lets the guarded onInterstitialLoaded accept the next result.
        mLoaded = false;

        // The start notice is sent directly on the calling thread, before the SDK load call, not
        // posted like the other callbacks.
        if (mListener != null) {
            mListener.onInterstitialStartLoad();
        }

        try {
            mCustomEvent.loadInterstitial(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdHandler.INSTANCE.onException(e);
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyWin(DGAdBidResult bidResult) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyWin(bidResult);
        }
    }

    @Override
    public void notifyLoss(DGAdBidResult bidResult) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyLoss(bidResult);
        }
    }

    @Override
    public boolean isExpired() {
        if (mCustomEvent != null) {
            return mCustomEvent.isExpired();
        }
        return true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        // Teardown errors are reported but not rethrown, so the event is still dropped and the
        // base invalidation still runs.
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdHandler.INSTANCE.onException(e);
            }
        }

        mCustomEvent = null;
        super.invalidate();
    }

    ////////////////////////////////////////////////callback////////////////////////////////////////////////
    @Override
    public void onInterstitialLoaded(String creativeId, DGAdPlatform adPlatform) {
        // Creative id and platform are stored at once on the calling thread, before the posted
        // task runs, even when the mLoaded guard later ignores this result.
        setCreativeId(creativeId);
        mPlatform = adPlatform;

        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // Only the first loaded result after loadAd is handled; later duplicates are
                // dropped.
                if (!mLoaded) {
                    mLoaded = true;
                    // If invalidate ran before this task, there is no event to read the bid from,
                    // so the platform id goes to the exception handler instead.
                    if (mCustomEvent != null) {
                        setBid(mCustomEvent.getBid());
                    } else {
                        if (getPlatformId() != null) {
                            DGAdHandler.INSTANCE.onException(getPlatformId());
                        }
                    }
                    // The base hook runs before the listener is told, so base state is current
                    // when the listener reacts.
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onInterstitialLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onInterstitialFailed(final DGAdErrorCode errorCode) {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // Failures have no mLoaded guard, so each one reaches both the base hook and the
                // listener.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onInterstitialFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onInterstitialShown() {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked() {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(self);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication() {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLeaveApplication(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialDismissed() {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialExpired() {
        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialExpired(self);
                }
            }
        });
    }

    @Override
    public void onRevenuePaid(double ecpm, String currency) {
        // Only a positive eCPM replaces the floor values; the listener is notified either way. For
        // example, 1.5 with its currency sets both values, while 0 or a negative value leaves the
        // previous floor unchanged.
        if (ecpm > 0) {
            setFloorEcpm(ecpm);
            setFloorCurrency(currency);
        }

        final DGAdInterstitialAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRevenuePaid(self);
                }
            }
        });
    }
    ////////////////////////////////////////////////callback////////////////////////////////////////////////

    ////////////////////////////////////////////////listener////////////////////////////////////////////////
    public interface Listener {
        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode error);

        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onLeaveApplication(DGAdInterstitialAdapter adapter);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);

        void onInterstitialExpired(DGAdInterstitialAdapter adapter);

        void onRevenuePaid(DGAdInterstitialAdapter adapter);

        void onInterstitialStartLoad();
    }
    ////////////////////////////////////////////////listener////////////////////////////////////////////////
}
