/*
 * Adapts a Facebook Audience Network RewardedVideoAd to DGAdRewardedVideoCustomEvent, following
 * the same load, validation and expiration-timer pattern as the interstitial adapter. mIsPlaying
 * is set just before show() and cleared on completion, close or error, which lets onError tell
 * playback failures from load failures. closeCallbackFired records that a close was reported, so
 * destroying the video activity reports a close only when the SDK never sent one. Callbacks
 * forward to the base class listener under null checks; onInvalidate clears that listener first.
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.AdSupports;
import com.melteno.strategy.inhouse.adapter.ConvertError;
import com.melteno.strategy.inhouse.common.DGAdConstant;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;

import java.util.Map;

public class FacebookRewardedVideo extends DGAdRewardedVideoCustomEvent implements RewardedVideoAdExtendedListener
{
    private static final String TAG = "FacebookRewardedVideo";
    private static final String PLACEMENT_ID_KEY = "platform_placement_id";
    /**
     * True from show() until completion, close or error. It decides which listener method onError
     * uses.
     */
    private boolean mIsPlaying = false;
    /**
     * Set by onRewardedVideoClosed and never reset within this class.
     */
    private boolean closeCallbackFired  = false;
    private String mPlacementId = null;
    private RewardedVideoAd mRewardedVideo = null;
    private Runnable mAdExpiration = null;
    /**
     * 45 minutes: 45 * 60 * 1000 = 2,700,000 ms.
     */
    private static final int EXPIRATION_MILLIS = 45 * 60 * 1000;
    private static boolean sShown = false;


    /**
     * Returns the cached id from the last load if it is non-empty, otherwise the extras value,
     * otherwise null.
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
    public void loadRewardedVideo( Context context, Listener listener,  Map<String, Object> serverExtras) {
        // The listener is stored before validation so that a configuration failure can be
        // delivered through getAdListener().
        setAdListener(listener);
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo context is null!");
            }
            if (!extrasAreValid(serverExtras)) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo extras invalid:" + serverExtras);
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // A null payload selects the plain load; otherwise the bid is attached to the load config.
        final String bidPayload = (String) serverExtras.get(DGAdConstant.BID_PAYLOAD);
        mPlacementId = (String) serverExtras.get(PLACEMENT_ID_KEY);
        AdSupports.checkFacebookInit(context);
        // An earlier ad object is destroyed before being replaced, so it stops calling back into
        // this listener.
        if (null != mRewardedVideo) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
        mRewardedVideo = new RewardedVideoAd(context, mPlacementId);
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo loadAd:" + mRewardedVideo.getPlacementId());
        // Reset so that a flag left over from a previous ad cannot route this load's errors to the
        // playback-error path.
        mIsPlaying = false;
        if (null == bidPayload) {
            RewardedVideoAd.RewardedVideoLoadAdConfig config = mRewardedVideo.buildLoadAdConfig()
                    .withAdListener(this)
                    .build();
            mRewardedVideo.loadAd(config);
        } else {
            RewardedVideoAd.RewardedVideoLoadAdConfig config = mRewardedVideo.buildLoadAdConfig()
                    .withAdListener(this)
                    .withBid(bidPayload)
                    .build();
            mRewardedVideo.loadAd(config);
        }
    }

    private boolean extrasAreValid( Map<String, Object> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public boolean isReady() {
        return mRewardedVideo != null && mRewardedVideo.isAdLoaded() && !mRewardedVideo.isAdInvalidated();
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo show():" + mPlacementId);
            // Set before the SDK show call so that an error raised during playback is already
            // classed as a playback error.
            mIsPlaying = true;
            mRewardedVideo.show();
            // The ad is being shown, so it must no longer be reported as expired.
            cancelExpirationTimer();
        } else {
            if (mRewardedVideo == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo mRewardedVideo is null!");
            } else {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo is not Ready or invalidated!");
            }
            // Not ready here means no ad object exists, it hasn't loaded, or it has been
            // invalidated; each case is reported as VIDEO_NOT_AVAILABLE.
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        cancelExpirationTimer();
        if (mRewardedVideo != null) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
    }

    /**
     * Replaces any pending expiration runnable. Once the delay passes without a show, error or
     * invalidate, the listener receives onRewardedVideoExpired.
     */
    private void startExpirationTimer() {
        cancelExpirationTimer();
        mAdExpiration = new Runnable() {
            @Override
            public void run() {
                if (getAdListener() != null) {
                    getAdListener().onRewardedVideoExpired();
                }
            }
        };
        DGAdHandler.INSTANCE.postInMain(mAdExpiration, EXPIRATION_MILLIS);
    }

    private void cancelExpirationTimer() {
        if (mAdExpiration != null) {
            DGAdHandler.INSTANCE.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // The reward is delivered before completion, using the fixed arguments below; the SDK's
        // event supplies no reward details here.
        mIsPlaying = false;
        if (getAdListener() != null) {
            getAdListener().onUserRewarded(new DGAdReward("", 0));
        }
        if (getAdListener() !=null) {
            getAdListener().onRewardedVideoCompleted();
        }
    }
    @Override
    public void onLoggingImpression(Ad ad) {
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo onLoggingImpression:" + mPlacementId);
        // The impression means the ad is on screen, so the timer is cancelled. The listener then
        // gets a start event and a revenue report of 0.0 USD.
        cancelExpirationTimer();
        sShown = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
            getAdListener().onRevenuePaid(0.0, "USD");
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo onRewardedVideoClosed:" + mPlacementId);
        mIsPlaying = false;
        // Marks the close as delivered, so onRewardedVideoActivityDestroyed will not report it
        // again.
        closeCallbackFired = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // For example, error 1001 before show() becomes a load failure mapped by ConvertError to
        // NO_FILL. Any error after show() becomes VIDEO_PLAYBACK_ERROR, whatever its code.
        if (mIsPlaying) {
            DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo playing onError("+adError.getErrorCode()+"):" + mPlacementId);
        }else {
            DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo onError("+adError.getErrorCode()+"):" + mPlacementId);
        }
        cancelExpirationTimer();
        if (mIsPlaying) {
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            }
        } else {
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoLoadFailure(ConvertError.fromFacebook(adError.getErrorCode()));
            }
        }
        // Cleared after dispatch so that a later error on this object is treated as a load error.
        mIsPlaying = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The timer starts only after a successful load, so an ad that loads but is never shown
        // reports expiry after 45 minutes.
        startExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess(null, DGAdPlatform.Facebook);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        }
    }

    /**
     * Falls back to onRewardedVideoClosed when the video activity is destroyed before the SDK
     * reported a close.
     */
    @Override
    public void onRewardedVideoActivityDestroyed() {
        // Without this check, a normal close followed by activity destruction would report the
        // close twice.
        if (!closeCallbackFired) {
            onRewardedVideoClosed();
        }
    }
}
