/*
 * Ensures the Facebook Audience Network SDK is initialized and applies its privacy and debug
 * settings. The static shouldCCPA flag makes these settings get pushed on the first call, and
 * after that only on calls where the SDK reports it is not initialized.
 */
package com.melteno.strategy.inhouse.adapter;

import android.content.Context;

import com.melteno.googlead.common.model.DGPrivacySettings;
import com.melteno.googlead.common.model.DataTransferStation;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class AdSupports {

    /**
     * Starts true and is cleared on the first full pass. Nothing here sets it back, so later calls
     * with an initialized SDK return before touching any settings.
     */
    private static boolean shouldCCPA = true;

    public static void checkFacebookInit(Context context) {
        if (AudienceNetworkAds.isInitialized(context)) {
            //无论什么配置，初始化即可
            if (!shouldCCPA) return;
        } else {
            AudienceNetworkAds.initialize(context);
        }
        shouldCCPA = false;
        //恢复配置
        if (!DGPrivacySettings.INSTANCE.isDoNotSell()) {
            AdSettings.setDataProcessingOptions( new String[] {});
        } else {
            AdSettings.setDataProcessingOptions( new String[]{"LDU"}, 1, 1000);
        }
        //配置测试模式
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            AdSettings.setTestMode(true);
            AdSettings.turnOnSDKDebugger(context);
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
        }
    }
}
