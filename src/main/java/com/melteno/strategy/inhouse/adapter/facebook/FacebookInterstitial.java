/*
 * Adapts a Facebook Audience Network InterstitialAd to DGAdInterstitialCustomEvent.
 * loadInterstitial validates the extras, makes sure the SDK is initialized, replaces any earlier
 * ad and loads with or without a bid payload, passing this object as the SDK listener. The SDK
 * callbacks below forward to the adapter listener held by the base class, each guarded by a null
 * check. A successful load arms an expiration timer; showing, displaying, an error or onInvalidate
 * cancels it. onInvalidate clears the listener first, so callbacks that arrive later are dropped.
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.AdSupports;
import com.melteno.strategy.inhouse.adapter.ConvertError;
import com.melteno.strategy.inhouse.common.DGAdConstant;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Map;

public class FacebookInterstitial extends DGAdInterstitialCustomEvent implements InterstitialAdListener {

    private static final String TAG = "FacebookInterstitial";
    private String mPlacementId = null;
    private InterstitialAd mInterstitial = null;
    private Runnable mAdExpiration = null;
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, which is 45 minutes and fits easily in an int.
     */
    private static final int EXPIRATION_MILLIS = 45 * 60 * 1000;
    private static boolean sShown = false;
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * Prefers the id cached by the last load; an empty cached id falls through to the extras.
     * Returns null when neither source has one.
     */
    @Override
    public String sdkPlacementId( Map<String, Object> serverExtras) {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) serverExtras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial( Context context, Listener listener,  Map<String, Object> serverExtras) {
        // The listener is stored before validation so that the configuration failure below can be
        // reported through getAdListener().
        setAdListener(listener);
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial context is null!");
            }
            if (!extrasAreValid(serverExtras)) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial extras invalid:" + serverExtras);
            }
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // A missing BID_PAYLOAD entry yields null, which selects the plain load below instead of
        // the bidding load.
        final String bidPayload = (String) serverExtras.get(DGAdConstant.BID_PAYLOAD);
        mPlacementId = (String) serverExtras.get(PLACEMENT_ID_KEY);
        // Initialization and settings are applied before the SDK ad object is created.
        AdSupports.checkFacebookInit(context);
        // The previous ad is destroyed rather than just dropped while it still has this object as
        // its listener.
        if (null != mInterstitial) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        mInterstitial = new InterstitialAd(context, mPlacementId);
        DGAdLog.INSTANCE.d(TAG, "FacebookInterstitial placementId=" + mInterstitial.getPlacementId());
        if (null == bidPayload) {
            InterstitialAd.InterstitialLoadAdConfig config = mInterstitial.buildLoadAdConfig()
                    .withAdListener(this)
                    .build();
            mInterstitial.loadAd(config);
        } else {
            InterstitialAd.InterstitialLoadAdConfig config = mInterstitial.buildLoadAdConfig()
                    .withAdListener(this)
                    .withBid(bidPayload)
                    .build();
            mInterstitial.loadAd(config);
        }
    }

    private boolean extrasAreValid( Map<String, Object> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_ID_KEY);
    }

    /**
     * All three must hold: an ad object exists, its content has loaded, and the SDK has not
     * invalidated it.
     */
    @Override
    public boolean isReady() {
        return mInterstitial != null && mInterstitial.isAdLoaded()&& !mInterstitial.isAdInvalidated();
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            mInterstitial.show();
            // The ad is now on screen, so the pending expiration callback must not fire for it.
            cancelExpirationTimer();
        } else {
            if (mInterstitial == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial mInterstitial is null!");
            } else {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial is not loaded or invalidated!");
            }
            // When no ready ad exists, the caller is told the ad was dismissed rather than that it
            // failed.
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Clearing the listener first makes every later SDK callback hit the null checks and do
        // nothing.
        setAdListener(null);
        cancelExpirationTimer();
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    /**
     * Cancelling first keeps at most one pending expiration runnable. A reload that succeeds
     * replaces the old timer instead of adding a second one.
     */
    private void startExpirationTimer() {
        cancelExpirationTimer();
        mAdExpiration = new Runnable() {
            @Override
            public void run() {
                if (getAdListener() != null) {
                    getAdListener().onInterstitialExpired();
                }
            }
        };
        DGAdHandler.INSTANCE.postInMain( mAdExpiration, EXPIRATION_MILLIS);
    }

    /**
     * The field is nulled after cancelling so that a second call does nothing.
     */
    private void cancelExpirationTimer() {
        if (mAdExpiration != null) {
            DGAdHandler.INSTANCE.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        cancelExpirationTimer();
        sShown = true;
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        cancelExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(ConvertError.fromFacebook(adError.getErrorCode()));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        startExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded(null, DGAdPlatform.Facebook);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    /**
     * Every impression reports revenue of 0.0 USD to the listener.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        //统计收益
        if (getAdListener() != null) {
            getAdListener().onRevenuePaid(0.0, "USD");
        }
    }
}
