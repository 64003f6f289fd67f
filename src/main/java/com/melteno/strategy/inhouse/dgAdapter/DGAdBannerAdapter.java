/*
 * Wraps a platform-specific banner custom event, built by the factory for this adapter's platform,
 * behind the shared DGAdAdapter lifecycle. loadAd hands the request to the custom event. The event
 * reports back through the DGAdBannerCustomEventListener methods here, and each one reposts
 * through DGAdHandler.postInMain before it updates state and forwards to the optional
 * DGAdBannerAdapterListener. Bid win or loss and expiry queries go to the custom event. After
 * invalidate drops the custom event, the adapter counts as invalidated and expired, and loadAd
 * only reports INTERNAL_ERROR.
 */
package com.melteno.strategy.inhouse.dgAdapter;

import android.text.TextUtils;
import android.view.View;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdBannerFactory;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

public class DGAdBannerAdapter extends DGAdAdapter implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener {
    /**
     * Copied from the custom event once, at construction; later loads do not refresh it.
     */
    protected boolean mIsAutoImpression = false;
    private DGAdBannerAdapterListener mListener;
    /**
     * Set by the accepted onBannerLoaded callback and cleared on each loadAd and on invalidate, so
     * it stays null until a load succeeds.
     */
    private View mBannerView = null;
    /**
     * Null only after invalidate; isInvalidated and isExpired treat that null as the invalidated
     * state.
     */
    private DGAdBannerCustomEvent mCustomEvent = null;

    /**
     * Builds an adapter with no listener; posted callbacks that run while the listener is still
     * null reach only the base adapter hooks.
     */
    public DGAdBannerAdapter(String instanceUnitId, Map<String, Object> info, DGAdType instanceType) {
        this(instanceUnitId, info, instanceType, null);
    }

    public DGAdBannerAdapter(String instanceUnitId, Map<String, Object> info, DGAdType instanceType, DGAdBannerAdapterListener listener) {
        super(instanceUnitId, info, instanceType);

        mListener = listener;

        //建立 banner 壳
        mCustomEvent = DGAdBannerFactory.buildCustomEvent(getPlatform());
        // The adapter registers itself as the event's listener, so SDK results come back through
        // the callback methods below.
        mCustomEvent.setAdListener(this);
        mIsAutoImpression = mCustomEvent.isAutoLogImpression();

        // When the base class leaves the unit id null or empty, it falls back to the placement id
        // the custom event reads from info.
        if (TextUtils.isEmpty(mNetworkUnitId)) {
            mNetworkUnitId = mCustomEvent.sdkPlacementId(info);
        }
    }

    public boolean isAutoImpression() {
        return mIsAutoImpression;
    }

    public DGAdBannerAdapterListener getListener() {
        return mListener;
    }

    public void setListener(DGAdBannerAdapterListener listener) {
        mListener = listener;
    }

    public View getBannerView() {
        return mBannerView;
    }

    @Override
    public void loadAd() {
        // Both loadAd and invalidate call checkUiThread before they touch mCustomEvent.
        DGAdAssert.checkUiThread();

        // An invalidated adapter has no custom event to load with. The failure still goes through
        // onBannerFailed, so the listener hears it through the same posted path as an SDK failure.
        if (isInvalidated()) {
            DGAdLog.INSTANCE.e("DGAdBannerAdapter", "Try to loadAd on invalidated state!");
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Resetting mLoaded reopens the guard in onBannerLoaded so the next loaded callback is
        // accepted, and clearing the view stops a stale banner from being returned while this load
        // is pending.
        mLoaded = false;
        mBannerView = null;

        try {
            mCustomEvent.loadBanner(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdHandler.INSTANCE.onException(e);
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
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
        return true; //视为过期
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();

        // Errors from the event's own teardown are reported and swallowed, so the fields below are
        // still cleared and super.invalidate still runs.
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdHandler.INSTANCE.onException(e);
            }
        }

        mCustomEvent = null;
        mBannerView = null;
        super.invalidate();
    }

    ////////////////////////////////////////////////callback////////////////////////////////////////////////
    @Override
    public void onBannerLoaded(final View bannerView) {
        // Captures the adapter, because inside the Runnable this refers to the Runnable.
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // Only the first loaded callback after a loadAd is handled; repeats are dropped
                // until loadAd resets mLoaded.
                if (!mLoaded) {
                    mLoaded = true;
                    mBannerView = bannerView;
                    // The event may have been invalidated between the SDK callback and this posted
                    // run. In that case no bid is recorded, and the platform id goes to the
                    // exception handler instead.
                    if (mCustomEvent != null) {
                        setBid(mCustomEvent.getBid());
                    } else {
                        if (getPlatformId() != null) {
                            DGAdHandler.INSTANCE.onException(getPlatformId());
                        }
                    }

                    // The base adapter is told before the external listener, so its state is
                    // already updated when the listener sees the banner.
                    onAdapterDidLoad(self);

                    if (mListener != null) {
                        mListener.onBannerLoaded(self, bannerView);
                    }
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final DGAdErrorCode errorCode) {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // Unlike the loaded path, failures have no mLoaded guard, so every failure
                // callback is forwarded.
                onAdapterDidFailWithError(self, errorCode);

                if (mListener != null) {
                    mListener.onBannerFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onBannerExpanded() {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // mListener is read when the posted task runs, so a listener set or cleared after
                // the event but before the run decides who receives it.
                if (mListener != null) {
                    mListener.onBannerExpanded(self);
                }
            }
        });
    }

    @Override
    public void onBannerCollapsed() {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerCollapsed(self);
                }
            }
        });
    }

    @Override
    public void onBannerClicked() {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerClicked(self);
                }
            }
        });
    }

    @Override
    public void onBannerImpression() {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerImpression(self);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication() {
        final DGAdBannerAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLeaveApplication(self);
                }
            }
        });
    }
    ////////////////////////////////////////////////callback////////////////////////////////////////////////

    ////////////////////////////////////////////////listener////////////////////////////////////////////////
    public interface DGAdBannerAdapterListener {
        void onBannerLoaded(DGAdBannerAdapter adapter, View banner);

        void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode error);

        void onBannerClicked(DGAdBannerAdapter adapter);

        void onBannerImpression(DGAdBannerAdapter adapter);

        void onLeaveApplication(DGAdBannerAdapter adapter);

        void onBannerExpanded(DGAdBannerAdapter adapter);

        void onBannerCollapsed(DGAdBannerAdapter adapter);
    }
    ////////////////////////////////////////////////listener////////////////////////////////////////////////
}
