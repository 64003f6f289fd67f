/*
 * Runs one Facebook bidding-kit auction under the bid custom event contract and reports the result
 * to the attached listener. The public loadBid validates the extras through DGFacebook, picks a
 * bid format, initialises the kit and hands off to the private loadBid. That method fetches a
 * bidder token on a background executor, requests a bid and posts the outcome back to the main
 * thread. The stored response then backs getBid, notifyWin and notifyLoss, so these only do
 * something after a success callback. Two static flags, shared by all instances, turn away loads
 * that start while the first-ever token fetch is running.
 */
package com.melteno.strategy.inhouse.facebook;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookEvent extends DGAdBidCustomEvent {
    /**
     * True only while the first-ever token fetch runs; the public loadBid rejects new requests
     * while it is set.
     */
    private static AtomicBoolean sIsTokenLock = new AtomicBoolean(false);
    /**
     * Flips to true on the first private loadBid run, so only that run takes the token lock.
     */
    private static AtomicBoolean sIsTokenLockInitialized = new AtomicBoolean(false);
    private BidderWithNotifier mBidder = null;
    /**
     * Last successful response. It is cleared on failure and read by getBid and by the win and
     * loss notifications.
     */
    private BidWithNotification m_bidResponse = null;

    @Override
    public DGAdBid getBid() {
        return DGFacebook.toBid(m_bidResponse);
    }

    @Override
    public void notifyWin() {
        // Runs on the kit's executor rather than the caller's thread, and does nothing if no bid
        // has been received.
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (m_bidResponse != null) {
                    m_bidResponse.notifyWin();
                }
            }
        });
    }

    @Override
    public void notifyLoss() {
        // Same as notifyWin: runs on the executor and is skipped when no response is stored.
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (m_bidResponse != null) {
                    m_bidResponse.notifyLoss();
                }
            }
        });
    }

    @Override
    public void loadBid(Context context, DGAdType type, Listener listener, Map<String, Object> extras) {
        // The listener is set first so that every failure path below can report through it.
        setAdListener(listener);
        if (context != null && DGFacebook.isValid(type, extras)) {
            String appId = (String) extras.get(DGFacebook.APP_ID_KEY);
            String placementId = (String) extras.get(DGFacebook.PLACEMENT_ID_KEY);
            FacebookAdBidFormat format;
            // Banner types read adHeight as an Integer; isValid has already made sure the key
            // exists for them.
            if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
                format = DGFacebook.getBidFormat(type, (Integer) extras.get("adHeight"));
            } else {
                format = DGFacebook.getBidFormat(type, 0);
            }
            // Covers ad types with no format and banners taller than the largest size.
            if (format == null) {
                getAdListener().handleBidResponseFailure("");
                return;
            }

            // Fails at once instead of waiting while some instance is inside the first token
            // fetch.
            if (sIsTokenLock.get()) {
                getAdListener().handleBidResponseFailure("bug: getBidderToken is lock");
                return;
            }

            DGFacebook.init(context);
            DGAdLog.INSTANCE.d("FacebookEvent", "FacebookEvent load bid:appid=" + appId + ",placement=" + placementId + ",format=" + format);
            // The context must be an Activity here, and its base context is what the background
            // token fetch receives.
            loadBid(((Activity) context).getBaseContext(), appId, placementId, format);
        } else {
            if (context == null) {
                DGAdLog.INSTANCE.e("FacebookEvent", "FacebookEvent context is null!");
            }
            // isValid is checked again so that each cause is logged on its own before the single
            // failure callback.
            if (!DGFacebook.isValid(type, extras)) {
                DGAdLog.INSTANCE.e("FacebookEvent", "FacebookEvent extras invalid:" + extras.toString());
            }
            getAdListener().handleBidResponseFailure("");
        }
    }

    @Override
    public void onInvalidate() {
        // With the listener cleared, any main-thread callback still pending skips its report,
        // because those callbacks check getAdListener for null.
        setAdListener(null);
        if (mBidder != null) {
            mBidder = null;
        }
    }

    private void loadBid(final Context context, final String appId, final String placementId, final FacebookAdBidFormat format) {
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String tokenBidder;
                // The very first token fetch holds the lock so other loads fail fast meanwhile
                if (!sIsTokenLockInitialized.getAndSet(true)) {
                    sIsTokenLock.set(true);
                    tokenBidder = BidderTokenProvider.getBidderToken(context);
                    sIsTokenLock.set(false);
                } else {
                    tokenBidder = BidderTokenProvider.getBidderToken(context);
                }

                // The token, ids and format go into a new bidder, held in mBidder until its
                // callback clears it. Test mode follows the test-ad setting.
                mBidder = new FacebookBidder.Builder(appId, placementId, format, tokenBidder)
                        .setTestMode(DataTransferStation.INSTANCE.isTestAdEnabled()).buildWithNotifier();
                mBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
                    @Override
                    public void handleBidResponse(final BidWithNotification bidResponse) {
                        DGAdLog.INSTANCE.d("FacebookEvent", "FacebookEvent handleBidResponse:" + bidResponse.getPlacementId() + " " + bidResponse.getPrice());
                        // Results are applied on the main thread, so field updates and listener
                        // calls happen there and not on the executor thread.
                        DGAdHandler.INSTANCE.postInMain(new Runnable() {
                            @Override
                            public void run() {
                                mBidder = null;
                                // The response is stored before notifying, so getBid called inside
                                // the listener returns the converted bid.
                                m_bidResponse = bidResponse;
                                if (getAdListener() != null) {
                                    getAdListener().handleBidResponse(getBid());
                                }
                            }
                        });
                    }

                    @Override
                    public void handleBidResponseFailure(final String errorMessage) {
                        DGAdLog.INSTANCE.d("FacebookEvent", "FacebookEvent handleBidResponseFailure:" + errorMessage);
                        DGAdHandler.INSTANCE.postInMain(new Runnable() {
                            @Override
                            public void run() {
                                mBidder = null;
                                // A failure drops any earlier response, so a later notifyWin or
                                // notifyLoss does nothing.
                                m_bidResponse = null;
                                if (getAdListener() != null) {
                                    getAdListener().handleBidResponseFailure(errorMessage);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
