/*
 * Wraps a Google Mobile Ads rewarded ad in the DGAdRewardedVideoCustomEvent contract.
 * loadRewardedVideo checks the context and the "platform_id" extra, loads the ad, and reports
 * success or a converted error. show attaches a full-screen callback and a reward listener, then
 * displays the ad on the context saved during load, which must be an Activity. Show callbacks
 * become start, click, playback-error, reward, completed and closed events. Paid events become
 * revenue reports, and the held ad, which isReady tests, is dropped after dismissal, a failed load
 * or show, or onInvalidate.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.ConvertError;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {

    private static final String TAG = "GooglePlayServicesRewardedVideo";

    /**
     * Static and shared by every instance; it stays set once any rewarded ad has been displayed.
     */
    private static boolean sShown;

    /**
     * Context from the last load; show casts it to Activity and onInvalidate clears it.
     */
    private Context mContext = null;

    public static final String UNIT_ID_KEY = "platform_id";
    /**
     * Unit id taken from the extras once validation passes; used for logging and by
     * sdkPlacementId.
     */
    private String mUnitId = null;

    /**
     * Non-null from a successful load until the ad is dismissed, fails to load or show, or is
     * invalidated.
     */
    private RewardedAd mRewardedAd = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Prefers the id cached by a validated load. Otherwise it reads the extras, returning null
        // when the key is absent.
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String) extras.get(UNIT_ID_KEY);
        }

        return null;
    }


    /**
     * Checks only that the key is present, not that its value is a usable string.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public void loadRewardedVideo(Context launcherActivity, Listener listener, Map<String, Object> serverExtras) {
        // Stored before validation so that a configuration failure still reaches this listener
        // through getAdListener.
        mContext = launcherActivity;
        setAdListener(listener);

        // Either a null context or a missing unit id ends the load with
        // ADAPTER_CONFIGURATION_ERROR before any SDK request is made.
        if (launcherActivity == null || !extrasAreValid(serverExtras)) {
            if (launcherActivity == null) {
                DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesRewardedVideo context is null!");
            }

            if (!extrasAreValid(serverExtras)) {
                DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesRewardedVideo extras invalid:" + serverExtras);
            }

            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) serverExtras.get(UNIT_ID_KEY);

        DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo load unitId=" + mUnitId);

        // Attaches a fixed privacy string under "IABUSPrivacy_String" as AdMob adapter network
        // extras on this request.
        Bundle extras = new Bundle();
        extras.putString("IABUSPrivacy_String", "1YNN");
        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest adRequest = builder.build();
        // Asynchronous; exactly one of the two callbacks below settles the load.
        RewardedAd.load(launcherActivity, mUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;

                // UNKNOWN precision is reported as 0.0 "USD". Otherwise micros are divided by
                // 1000, so 120,000 micros in "USD" reaches the listener as 120.0 "USD".
                mRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (getAdListener() != null) {
                            if (adValue.getPrecisionType() == AdValue.PrecisionType.UNKNOWN) {
                                getAdListener().onRevenuePaid(0.0, "USD");
                            } else {
                                getAdListener().onRevenuePaid(adValue.getValueMicros() / 1000.0, adValue.getCurrencyCode());
                            }
                        }
                    }
                });

                DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdLoaded unitId=" + mUnitId);

                if (getAdListener() != null) {
                    // The mediation adapter class name is mapped to a DGAdPlatform and reported
                    // with the response id. With no listener, the loaded ad is still kept and only
                    // an error is logged.
                    DGAdPlatform platform = DGAdUtils.getAdmobPlatform(mRewardedAd.getResponseInfo().getMediationAdapterClassName());
                    getAdListener().onRewardedVideoLoadSuccess(rewardedAd.getResponseInfo().getResponseId(), platform);
                } else {
                    DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesRewardedVideo onAdLoaded: getAdListener is null!");
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Clearing here makes isReady false even if an ad from an earlier load on this
                // instance was still held.
                mRewardedAd = null;

                DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdFailedToLoad:" + loadAdError + " unitId=" + mUnitId);

                if (getAdListener() != null) {
                    // AdMob's load error code is translated by ConvertError before reaching the
                    // listener.
                    getAdListener().onRewardedVideoLoadFailure(ConvertError.fromAdmob(loadAdError.getCode()));
                } else {
                    DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesRewardedVideo onAdFailedToLoad: getAdListener is null!");
                }

            }
        });
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo show():" + mUnitId);

            // Attached before show() so that every full-screen event of this display is delivered.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdImpression() {
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdImpression:" + mUnitId);
                }

                @Override
                public void onAdClicked() {
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdImpression:" + mUnitId);

                    // Clicks reach the listener only through this callback.
                    if (getAdListener() != null) {
                        // 单独对点击事件进行处理
                        getAdListener().onRewardedVideoClicked();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdShowedFullScreenContent:" + mUnitId);

                    sShown = true;

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // The ad is dropped before the listener is told, so isReady is already false.
                    // The AdMob error code is converted the same way as for load failures.
                    mRewardedAd = null;

                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdFailedToShowFullScreenContent:%s" + mUnitId + ",%s" + adError);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The ad is single-use and is dropped first. On every dismissal the listener
                    // then gets completed followed by closed, whether or not onUserEarnedReward
                    // fired; rewards arrive only through the listener passed to show.
                    mRewardedAd = null;
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onAdDismissedFullScreenContent:" + mUnitId);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoCompleted();
                    }

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    }
                }

            });

            // The context from loadRewardedVideo must be an Activity, otherwise this cast throws
            // ClassCastException.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    DGAdLog.INSTANCE.d(TAG, "GooglePlayServicesRewardedVideo onUserEarnedReward:" + mUnitId);
                    // The type and amount in rewardItem are not passed on; the listener receives a
                    // DGAdReward built from constants.
                    if (getAdListener() != null) {
                        //fixme admob获取应用后台配置的奖励数量兑换
                        getAdListener().onUserRewarded(new DGAdReward("", 0));
                    }
                }
            });

        } else {
            // With no loaded ad, show reports VIDEO_NOT_AVAILABLE as a playback error and displays
            // nothing.
            DGAdLog.INSTANCE.e(TAG, "GooglePlayServicesRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Clears the context, listener and full-screen callback, so later SDK events reach no
        // listener and isReady returns false.
        mContext = null;
        setAdListener(null);

        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(null);
            mRewardedAd = null;
        }

    }

}
