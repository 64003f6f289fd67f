/*
 * Configures and starts the AppLovin SDK with MAX as the mediation provider for the given ad
 * units. Verbose logging and the optional auto-retry opt-out are set before initialize is called.
 * The GDPR consent and do-not-sell flags from DGPrivacySettings are pushed only inside the
 * completion callback, just before callback.onSuccess receives the SDK configuration.
 */
package com.melteno.applovinadapter

import android.content.Context
import android.text.TextUtils

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.melteno.googlead.common.fundation.json.SingleResultCallback
import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.model.DataTransferStation

object ApplovinHelper {

    fun init(
        context: Context,
        disableAutoRetry: Boolean,
        adUnitList: List<String>,
        sdkKey: String,
        callback: SingleResultCallback<AppLovinSdkConfiguration>
    ) {

        val applovinSettings = AppLovinSdk.getInstance(context).settings
        // Verbose logging follows the shared debugger flag in DataTransferStation.
        applovinSettings.setVerboseLogging(DataTransferStation.settings.isDebuggerEnabled)
        if (disableAutoRetry) {
            // All eight listed format labels are joined into one comma-separated value, so
            // auto-retry is turned off for every one of them or for none.
            applovinSettings.setExtraParameter(
                "disable_auto_retry_ad_formats", TextUtils.join(
                    ",",
                    arrayOf<String>(
                        MaxAdFormat.BANNER.label,
                        MaxAdFormat.MREC.label,
                        MaxAdFormat.LEADER.label,
                        MaxAdFormat.INTERSTITIAL.label,
                        MaxAdFormat.REWARDED.label,
                        MaxAdFormat.REWARDED_INTERSTITIAL.label,
                        MaxAdFormat.NATIVE.label,
                        MaxAdFormat.APP_OPEN.label
                    )
                )
            )
        }

        val initBuilder = AppLovinSdkInitializationConfiguration.builder(
            sdkKey, context
        )
            .setMediationProvider("max")
            .setAdUnitIds(adUnitList)
        // The privacy flags are read when initialization completes, so changes made to
        // DGPrivacySettings while it runs are still applied; only onSuccess is ever invoked.
        AppLovinSdk.getInstance(context).initialize(initBuilder.build()) { appLovinSdkConfig ->
            val agreeGDPR = DGPrivacySettings.isAgreeGDPR
            val isDoNotSell = DGPrivacySettings.isDoNotSell
            AppLovinPrivacySettings.setHasUserConsent(agreeGDPR, context)
            AppLovinPrivacySettings.setDoNotSell(isDoNotSell, context)
            callback.onSuccess(appLovinSdkConfig)
        }
    }
}
