/*
 * Unity calls the public methods to show, hide or query ads, and they become DGAdMediationManager
 * calls. The singleton registers itself with that manager as both ad and revenue listener in its
 * constructor, so the first getInstance call is what starts events flowing back to Unity. Display,
 * failure, hide, click, reward and revenue events are turned into JSON by sendToUnity and sent
 * under the event's own name. Init, load and bid callbacks are ignored.
 */
package com.raldefen.android.common.support;

import android.content.Context;
import android.text.TextUtils;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.listener.DGAdRevenueListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between Unity's ad calls (UnityAd) and DGAdMediationManager. Unity names an ad type by
 * its DGAdType value or name and networks by their names; the results of the ads it shows go back
 * to Unity's UnityMessenger object, one message per event, each with the ad as JSON.
 */
public class ADSupport implements DGAdManagerListener, DGAdRevenueListener {
    private static final String TAG = "ADSupport";
    static final String UNITY_OBJECT = "UnityMessenger";

    /**
     * Created lazily under getInstance's lock; a second instance would register twice and send
     * every event to Unity twice.
     */
    private static ADSupport instance;

    public static synchronized ADSupport getInstance() {
        if (instance == null) {
            instance = new ADSupport();
        }
        return instance;
    }

    private ADSupport() {
        DGAdMediationManager.INSTANCE.addAdManagerListener(this);
        DGAdMediationManager.INSTANCE.addAdRevenueListener(this);
    }

    /** By value, e.g. 8 for Interstitial; Unknown when no type has it. */
    public DGAdType parseAdType(int placement) {
        // The first type whose value matches wins.
        for (DGAdType type : DGAdType.values()) {
            if (type.getValue() == placement) return type;
        }
        return DGAdType.Unknown;
    }

    /** By name or type name, in any case, e.g. "interstitial"; Unknown when none matches. */
    public DGAdType parseAdType(String placement) {
        if (placement == null) return DGAdType.Unknown;
        for (DGAdType type : DGAdType.values()) {
            // Either the enum constant's name or its getTypeName string counts, and both are
            // compared ignoring case.
            if (type.name().equalsIgnoreCase(placement) || type.getTypeName().equalsIgnoreCase(placement)) return type;
        }
        return DGAdType.Unknown;
    }

    /** Shows an ad of one of the comma-separated networks; with none named, of any network. */
    public void showAdWithPlatforms(String levelGrade, String networks, int adType) {
        DGAdType type = parseAdType(adType);
        // A number Unity sends that matches no type is logged and nothing is shown.
        if (type == DGAdType.Unknown) {
            DGLog.e(TAG, "showAdWithPlatforms: unknown ad type " + adType);
            return;
        }
        DGAdMediationManager.INSTANCE.showAd(levelGrade, type, parsePlatforms(networks));
    }

    /**
     * ORs each named network's value into one mask, so "A, B" gives A's value | B's value. Names
     * are trimmed, so spaces after commas are harmless, and a repeated name leaves the mask
     * unchanged. The result is boxed so it can be null when no networks are named.
     */
    private Long parsePlatforms(String networks) {
        if (TextUtils.isEmpty(networks)) return null;
        long mask = 0;
        for (String network : networks.split(",")) {
            mask |= DGAdPlatform.Companion.stringToPlatform(network.trim()).getValue();
        }
        return mask;
    }

    /** The banner's height in pixels. */
    public float getAdHeight() {
        Context context = AppContext.getContext();
        // Before the app context exists, the height is reported as 0 and the manager is not asked.
        if (context == null) return 0f;
        return DGAdMediationManager.INSTANCE.getBannerSize(context).y;
    }

    /** Shows the banner at the "top" or else the bottom, or hides it. */
    public void showBanner(String position, boolean show) {
        if (!show) {
            hideBanner();
            return;
        }
        // Any position other than "top" in any case, null included, selects the bottom. It is set
        // before showAd so the banner appears there.
        DGAdMediationManager.INSTANCE.setBannerPosition("top".equalsIgnoreCase(position));
        // The banner's type name goes where the other show calls pass levelGrade.
        DGAdMediationManager.INSTANCE.showAd(DGAdType.Banner.getTypeName(), DGAdType.Banner, null);
    }

    public void hideBanner() {
        DGAdMediationManager.INSTANCE.hideBanner();
    }

    public void showInterstitialAd(String levelGrade, String eventDataTable) {
        // eventDataTable is only logged and is not passed to the manager.
        DGLog.d(TAG, "showInterstitialAd " + levelGrade + " " + eventDataTable);
        DGAdMediationManager.INSTANCE.showAd(levelGrade, DGAdType.Interstitial, null);
    }

    public boolean isRewardVideoReady() {
        return DGAdMediationManager.INSTANCE.isAdReady(DGAdType.RewardedVideo);
    }

    public void showRewardVideo(String levelGrade) {
        DGAdMediationManager.INSTANCE.showAd(levelGrade, DGAdType.RewardedVideo, null);
    }

    /**
     * A missing ad type falls back to Unknown's value. A null platform is put as null, which
     * org.json treats as removing the key, so partially filled ads still serialize. The reward
     * fields are added only when a reward is passed, which happens only in onUserRewarded.
     */
    private void sendToUnity(String method, DGAdInfo adInfo, DGAdReward reward) {
        JSONObject json = new JSONObject();
        try {
            json.put("adType", adInfo.getAdType() == null ? DGAdType.Unknown.getValue() : adInfo.getAdType().getValue());
            json.put("token", adInfo.getToken());
            json.put("platform", adInfo.getPlatform() == null ? null : adInfo.getPlatform().name());
            json.put("revenue", adInfo.getRevenue());
            json.put("currency", adInfo.getCurrency());
            if (reward != null) {
                json.put("rewardLabel", reward.getLabel());
                json.put("rewardAmount", reward.getAmount());
            }
        } catch (JSONException e) {
            // The message is still sent, carrying whatever fields were put before the failure.
            DGLog.e(TAG, "sendToUnity " + method + ": " + e);
        }
        // Calls the method named after the event on the Unity object UnityMessenger, with the JSON
        // text as its only argument.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, json.toString());
    }

    @Override
    public void onAdDisplayed(DGAdInfo adInfo) {
        sendToUnity("onAdDisplayed", adInfo, null);
    }

    @Override
    public void onAdDisplayFailed(DGAdInfo adInfo) {
        sendToUnity("onAdDisplayFailed", adInfo, null);
    }

    @Override
    public void onAdHidden(DGAdInfo adInfo) {
        sendToUnity("onAdHidden", adInfo, null);
    }

    @Override
    public void onAdClicked(DGAdInfo adInfo) {
        sendToUnity("onAdClicked", adInfo, null);
    }

    @Override
    public void onUserRewarded(DGAdInfo adInfo, DGAdReward reward) {
        sendToUnity("onUserRewarded", adInfo, reward);
    }

    @Override
    public void onAdRevenuePaid(DGAdInfo adInfo) {
        sendToUnity("onAdRevenuePaid", adInfo, null);
    }

    @Override
    public void onSdkInitStart(String name) {
    }

    @Override
    public void onSdkInitComplete(String name) {
    }

    @Override
    public void onAdStartLoad(DGAdType dgAdType, String dgAdMediation) {
    }

    @Override
    public void onBidResponse(DGAdInfo adInfo) {
    }

    @Override
    public void onBidResponseFailure(DGAdInfo adInfo) {
    }

    @Override
    public void onAdLoaded(DGAdInfo adInfo) {
    }

    @Override
    public void onAdLoadFailed(String unitId, String error) {
    }

    @Override
    public void onRewardedVideoStarted(DGAdInfo adInfo) {
    }

    @Override
    public void onRewardedVideoCompleted(DGAdInfo adInfo) {
    }
}
