/*
 * Holds the Unity Ads helpers shared by the interstitial and rewarded adapters: SDK initialization
 * with privacy metadata, placement lookup from server extras, and banner error mapping. It keeps
 * no state of its own; each method works from its arguments and global settings singletons.
 */
package com.melteno.strategy.inhouse.adapter.unity;

import android.content.Context;
import android.text.TextUtils;

import com.melteno.googlead.common.model.DGPrivacySettings;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;

import java.util.Map;

public class UnityRouter {
    private static final String GAME_ID_KEY = "platform_game_id";
    private static final String ZONE_ID_KEY = "platform_zone_id";

    public static void initUnityAds(Map<String, Object> serverExtras,
                                    Context context,
                                    IUnityAdsInitializationListener listener) {
        // 同意GDPR时，将同意状态传给Unity
        boolean isAgreeGDPR = DGPrivacySettings.INSTANCE.isAgreeGDPR();

        // Each consent value is committed as its own MetaData object, and gdpr.consent and
        // privacy.consent both take the same GDPR agreement flag.
        MetaData mdataGammaConsent = new MetaData(context);
        mdataGammaConsent.set("gdpr.consent", isAgreeGDPR);
        mdataGammaConsent.commit();

        MetaData mdataPrivacyConsent = new MetaData(context);
        mdataPrivacyConsent.set("privacy.consent", isAgreeGDPR);
        mdataPrivacyConsent.commit();

        //非个性化广告 = true，false=个性化广告
        MetaData nonbehavioralMetaData = new MetaData(context);
        // This is always false, which by the comment above marks ads as personalized regardless of
        // consent.
        nonbehavioralMetaData.set("user.nonbehavioral", false);
        nonbehavioralMetaData.commit();

        // Get the game ID from the serverExtras map
        String gameId = (String) serverExtras.get(GAME_ID_KEY);
        // The metadata is committed before the game ID check, so it is written even when
        // initialization is skipped.
        if (null != gameId && !gameId.isEmpty()) {
            DGAdLog.INSTANCE.d("UnityRewardedVideo", "UnityRouter initUnityAds gameId  = " + gameId);

            boolean enableAdTest = DataTransferStation.INSTANCE.isTestAdEnabled();
            // The application context is passed, and test mode follows the global test-ad switch.
            UnityAds.initialize(context.getApplicationContext(), gameId, enableAdTest, listener);
        } else {
            // The required game ID is missing. Report it as an error to the listener.
            DGAdLog.INSTANCE.e("UnityRewardedVideo", "initUnityAds platform_game_id is missing!");
            if (null != listener) {
                // Without a game ID the SDK is never initialized, and the listener receives
                // INTERNAL_ERROR directly.
                listener.onInitializationFailed(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "");
            }
        }
    }


    /**
     * Uses the platform_zone_id value when the key exists and the default otherwise, then falls
     * back to the default for a null or empty value. For example, a zone value of "abc" returns
     * "abc", while a present but empty value returns defaultPlaceId.
     */
    static String placementIdForExtras(final Map<String, Object> serverExtras, String defaultPlaceId) {
        String placementId;
        if (serverExtras.containsKey(ZONE_ID_KEY)) {
            placementId = (String) serverExtras.get(ZONE_ID_KEY);
        } else {
            placementId = defaultPlaceId;
        }

        if (TextUtils.isEmpty(placementId)) {
            return defaultPlaceId;
        }

        return placementId;
    }


    static DGAdErrorCode errorCode(BannerErrorInfo errorInfo) {
        // Only NO_FILL is mapped; every other banner error becomes UNSPECIFIED.
        if (BannerErrorCode.NO_FILL == errorInfo.errorCode) {
            return DGAdErrorCode.NO_FILL;
        }
        return DGAdErrorCode.UNSPECIFIED;
    }

}
