/*
 * Rewrites the grade, platform, price and related fields of a loaded ad from debug settings while
 * the debugger is enabled. applyToAdInfo skips null and mock ads, then asks getConfig to read and
 * validate the override for the ad's type. On success it writes the override and tags the ad's
 * response extras with DEBUG_FORCE_NEXT_AD. When the once flag is set, which is the default, the
 * enabled key is removed afterwards, so only the next matching ad is changed.
 */
package com.melteno.griffin.debug

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation

object DGAdForceNextAdController {
    const val FORCE_NEXT_AD_ENABLED = "debug_force_next_ad_enabled"
    const val FORCE_NEXT_AD_TYPE = "debug_force_next_ad_type"
    const val FORCE_NEXT_AD_GRADE = "debug_force_next_ad_grade"
    const val FORCE_NEXT_AD_PLATFORM = "debug_force_next_ad_platform"
    const val FORCE_NEXT_AD_PRICE = "debug_force_next_ad_price"
    const val FORCE_NEXT_AD_ONCE = "debug_force_next_ad_once"
    const val DEBUG_FORCE_NEXT_AD = "debug_force_next_ad"

    private data class OverrideConfig(
        val grade: DGAdGrade,
        val platform: DGAdPlatform,
        val price: Double,
        val once: Boolean,
    )

    /**
     * Returns true only when the ad was rewritten, and false when the debugger is off, the ad is
     * null or a mock, or no valid config exists for its type.
     */
    fun applyToAdInfo(adInfo: DGAdInfo?): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) return false
        if (adInfo == null) return false
        if (DGAdMockAdController.isMockAd(adInfo)) return false
        val config = getConfig(adInfo.adType) ?: return false
        adInfo.adGrade = config.grade
        adInfo.platform = config.platform
        adInfo.networkName = config.platform.name
        adInfo.ecpm = config.price
        /**
         * Revenue is the eCPM divided by a thousand, so a price of 2.5 gives a revenue of 0.0025.
         */
        adInfo.revenue = config.price * 0.001
        adInfo.subs = isSubs(config.platform)
        /**
         * Creates and attaches an empty Bundle when the ad has no extras, so the marker always has
         * somewhere to go.
         */
        val responseExtras = adInfo.responseExtras ?: Bundle().also { adInfo.responseExtras = it }
        responseExtras.putBoolean(DEBUG_FORCE_NEXT_AD, true)
        if (config.once) {
            consume()
        }
        return true
    }

    /**
     * Returns null unless the enabled flag is true and the stored type equals the ad type's value;
     * once defaults to true when its key is absent.
     */
    private fun getConfig(adType: DGAdType?): OverrideConfig? {
        if (!DataTransferStation.settings.isDebuggerEnabled) return null
        val debugSettings = DataTransferStation.debugSettings
        if (!debugSettings.optBoolean(FORCE_NEXT_AD_ENABLED, false)) return null
        val configAdType = debugSettings.optInt(FORCE_NEXT_AD_TYPE, DGAdType.Unknown.value)
        if (adType == null || adType.value != configAdType) return null
        val grade = DGAdGrade.fromValue(debugSettings.optLong(FORCE_NEXT_AD_GRADE, 0L))
        val platform = platformFromValue(debugSettings.optLong(FORCE_NEXT_AD_PLATFORM, 0L))
        val price = debugSettings.optDouble(FORCE_NEXT_AD_PRICE, 0.0)
        // If any one field is unmapped or the price is zero or negative, the whole override is
        // rejected instead of applied in part.
        if (grade == DGAdGrade.Unknown || platform == DGAdPlatform.Unknown || price <= 0.0) return null
        return OverrideConfig(
            grade = grade,
            platform = platform,
            price = price,
            once = debugSettings.optBoolean(FORCE_NEXT_AD_ONCE, true),
        )
    }

    private fun platformFromValue(value: Long): DGAdPlatform {
        // A stored value that matches no entry maps to Unknown, which getConfig then rejects.
        return DGAdPlatform.entries.firstOrNull { it.value == value } ?: DGAdPlatform.Unknown
    }

    /**
     * Returns true for every platform except Admob, GoogleAdManager and Facebook.
     */
    private fun isSubs(platform: DGAdPlatform): Boolean {
        return platform != DGAdPlatform.Admob &&
            platform != DGAdPlatform.GoogleAdManager &&
            platform != DGAdPlatform.Facebook
    }

    /**
     * Only the enabled key is removed, so the other override values stay stored and take effect
     * again if the flag is set once more.
     */
    private fun consume() {
        DataTransferStation.debugSettings.remove(FORCE_NEXT_AD_ENABLED)
    }
}
