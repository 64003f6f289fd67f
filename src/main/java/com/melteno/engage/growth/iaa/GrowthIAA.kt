/*
 * Turns each paid ad impression into revenue reports for Adjust, AppsFlyer and Firebase, scaled by
 * deduction rates read from GrowthConfig. `init` registers one listener with
 * `DGAdMediationManager`, and nothing is reported until it has run. For each callback, ad revenue
 * and eCPM are first scaled by a country or global rate and sent as ad-revenue data. An
 * `iaa_revenue` event is then sent using a separate rate taken from JSON config and keyed by
 * attribution channel and country. Config is read again on every callback, so changes take effect
 * on the next impression.
 */
package com.melteno.engage.growth.iaa

import com.cocos2d.melteno.template.UnityFirebase
import com.melteno.common.DGLog
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust
import org.json.JSONObject

/**
 * 模块功能：广告 IAA 收益上报模块。
 * 依赖包：`google_ad_manager`、`UnityAdjust`、`UnityAppsFlyer`、`UnityFirebase`。
 * 维护说明：`init` 时 `addAdListener`；收益上报在广告收益回调中执行。
 * 命名风格：object + kFoo 常量。
 */
object GrowthIAA {

    /** 模块日志标签。 */
    const val TAG = "GrowthSdk-IAA"
    /** IAA 收益事件名。 */
    private const val kIaaEventName = "iaa_revenue"
    /** 按渠道/国家配置的 IAA 收益折损 key。 */
    private const val kIaaRevenueDeductionRate = "dr_iaa_revenue"
    /** 全渠道广告收益折损兜底 key。 */
    private const val kAdRevenueDeductionRate = "dr_ad_revenue"

    /** 初始化：打印版本信息并注册广告收益监听。 */
    fun init() {
        DGLog.i(
            TAG,
            "$TAG version: 1.3.0 countryCode: ${GrowthConfig.getCountryCode()} channel=${GrowthConfig.getAttributionChannel()}",
        )
        addAdListener()
    }

    /**
     * A new listener object is created on each call, so each call to this method adds one more
     * listener.
     */
    private fun addAdListener() {
        DGAdMediationManager.addAdRevenueListener(object : DGAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: DGAdInfo) {
                DGLog.i(
                    TAG,
                    "onAdRevenuePaid type=${adInfo.adType} platform=${adInfo.platform} revenue=${adInfo.revenue} ${adInfo.currency}",
                )
                // If the ad type, revenue or eCPM is null, the whole callback is dropped and no
                // platform receives anything.
                val adType = adInfo.adType ?: return
                val revenue = adInfo.revenue ?: return
                val ecpmNumber = adInfo.ecpm ?: return
                var ecpm = ecpmNumber
                val currency = adInfo.currency ?: "USD"
                val isMax = adInfo.adMedian == DGAdMedian.Max
                val deduction = getAdRevenueDeductionRate()
                var adRevenueValue = revenue
                // The rate is always in (0, 1], so only values below 1 scale anything; for
                // example, a rate of 0.8 turns revenue 0.002 into 0.0016 and eCPM 2.5 into 2.0.
                if (deduction < 1f) {
                    ecpm *= deduction
                    adRevenueValue *= deduction.toDouble()
                    DGLog.i(
                        TAG,
                        "trackAdRevenue: $adRevenueValue ($revenue) $currency by deduction $deduction",
                    )
                } else {
                    DGLog.i(TAG, "trackAdRevenue: $revenue ($revenue) $currency")
                }
                // Adjust receives the scaled eCPM here, not the revenue value.
                UnityAdjust.trackAdRevenue(
                    isMax,
                    adInfo.unitId,
                    adInfo.networkUnitId,
                    adInfo.networkName,
                    ecpm,
                    currency,
                )
                UnityAppsFlyer.logAdRevenue(
                    adRevenueValue,
                    currency,
                    adInfo.platform?.name,
                    adInfo.adMedian?.name,
                    adType.name,
                    adInfo.unitId,
                    adInfo.networkUnitId,
                    adInfo.token,
                    null,
                )

                // This rate applies to the unscaled `revenue`, not to `adRevenueValue`; for
                // example, revenue 0.002 with an iaa rate of 0.5 gives 0.001 whatever
                // `dr_ad_revenue` is set to.
                val iaaDeduction = getIaaRevenueDeductionRate()
                if (iaaDeduction <= 0f) {
                    DGLog.i(TAG, "track $kIaaEventName skip: attribution channel not configured")
                } else {
                    val iaaRevenue = revenue * iaaDeduction
                    if (iaaDeduction < 1f) {
                        DGLog.i(
                            TAG,
                            "track $kIaaEventName: $iaaRevenue $currency by deduction $iaaDeduction",
                        )
                    } else {
                        DGLog.i(TAG, "track $kIaaEventName: $revenue $currency")
                    }
                    val eventToken = UnityAdjust.getEventTokenByName(kIaaEventName)
                    // A missing Adjust token only skips the Adjust event, and the AppsFlyer event
                    // below is still sent.
                    if (eventToken.isNullOrEmpty()) {
                        DGLog.e(TAG, "$kIaaEventName 事件token 未配置!")
                    } else {
                        UnityAdjust.adjustTrackEventRevenue(
                            eventToken,
                            iaaRevenue,
                            currency,
                            null,
                        )
                    }
                    UnityAppsFlyer.logRevenueEvent(
                        kIaaEventName,
                        iaaRevenue,
                        currency,
                        null,
                    )
                }

                // Firebase and the Adjust eCPM event run on every callback that passes the null
                // checks, even when `iaa_revenue` was skipped, and both use the scaled eCPM.
                UnityFirebase.logAdImpressionEvent(
                    ecpm,
                    currency,
                    adInfo.platform?.name.orEmpty(),
                    adType.typeName,
                    adInfo.networkUnitId.orEmpty(),
                    adInfo.adMedian.toString(),
                    null,
                )
                UnityAdjust.onEventAdRevenue(ecpm, currency, adType.typeName,)
            }
        })
    }

    /** 全渠道广告收益折损：从 `dr_ad_revenue_{country}` / `dr_ad_revenue` 读取，限制到 (0,1]。 */
    fun getAdRevenueDeductionRate(): Float {
        return limitRate(getAdRevenueDeductionRateConfig())
    }

    /** 广告收益上报到归因平台前的渠道/分区折损，读取 `dr_iaa_revenue.{channel}.{country}`；返回 0 表示不上报。 */
    fun getIaaRevenueDeductionRate(): Float {
        // Returns 0 when the channel is empty, the config is blank or not valid JSON, or the
        // channel key is missing or not an object. Returns 1 when the country is empty or has no
        // parsable entry. With `{"Organic":{"US":0.7}}`, channel "organic" and country "us" give
        // 0.7.
        val channel = getAttributionChannel()
        if (channel.isEmpty()) {
            DGLog.i(TAG, "$kIaaRevenueDeductionRate skip: attribution channel is empty")
            return 0f
        }
        val rateJson = GrowthConfig.getStringConfig(kIaaRevenueDeductionRate, "")
        if (rateJson.isBlank()) {
            DGLog.i(TAG, "$kIaaRevenueDeductionRate is empty, skip $kIaaEventName")
            return 0f
        }
        val json = try {
            JSONObject(rateJson)
        } catch (e: Exception) {
            DGLog.e(TAG, "$kIaaRevenueDeductionRate is invalid json: ${e.message}")
            return 0f
        }

        val channelJson = json.findObjectIgnoreCase(channel)
        if (channelJson == null) {
            DGLog.i(TAG, "channel '$channel' not in $kIaaRevenueDeductionRate, skip $kIaaEventName")
            return 0f
        }

        val country = GrowthConfig.getCountryCode()
        if (country.isNotEmpty()) {
            val countryRate = channelJson.findFloatIgnoreCase(country)
            if (countryRate != null) {
                // A configured country rate outside (0, 1], such as 0 or 1.5, becomes 1.0 here
                // instead of turning the report off.
                val adjusted = limitRate(countryRate)
                DGLog.i(TAG, "channel=$channel country=$country rate=$adjusted")
                return adjusted
            }
        }

        DGLog.i(TAG, "channel=$channel country '$country' not configured, use 1.0")
        return 1f
    }

    // 优先读取国家专属折损，未配置（<= 0）时回落到全渠道折损
    private fun getAdRevenueDeductionRateConfig(): Float {
        val country = GrowthConfig.getCountryCode()
        // The country is lowercased for the key, so "US" reads `dr_ad_revenue_us`; an empty
        // country reads `dr_ad_revenue_`.
        val countryKey = "${kAdRevenueDeductionRate}_${country.lowercase()}"
        val countryRate = GrowthConfig.getFloatConfig(countryKey, 0f)
        // A country rate above 1 is returned as it is and is clamped to 1 later by `limitRate`.
        if (countryRate > 0f) {
            DGLog.i(TAG, " $country $countryKey: rate=$countryRate")
            return countryRate
        }
        // When neither key is set, the default of 1 means no deduction.
        val rate = GrowthConfig.getFloatConfig(kAdRevenueDeductionRate, 1f)
        DGLog.i(TAG, "$kAdRevenueDeductionRate: rate=$rate")
        return rate
    }

    // 空串时不上报 iaa_revenue
    private fun getAttributionChannel(): String = GrowthConfig.getAttributionChannel()

    /** 忽略 key 大小写读取渠道配置子对象。 */
    private fun JSONObject.findObjectIgnoreCase(expectedKey: String): JSONObject? {
        val normalizedExpectedKey = expectedKey.lowercase()
        // The first key that matches without regard to case wins; if keys differ only in case, the
        // JSON key iteration order decides which one is used.
        keys().forEach { key ->
            if (key.lowercase() == normalizedExpectedKey) {
                val value = optJSONObject(key)
                // A matching key whose value is not an object yields null, and the caller then
                // treats the channel as not configured.
                if (value == null) {
                    DGLog.e(TAG, "key '$key' found but value is not a JSONObject: ${opt(key)}")
                }
                return value
            }
        }
        return null
    }

    /** 忽略 key 大小写读取折损率，支持 Number / String。 */
    private fun JSONObject.findFloatIgnoreCase(expectedKey: String): Float? {
        val normalizedExpectedKey = expectedKey.lowercase()
        keys().forEach { key ->
            if (key.lowercase() == normalizedExpectedKey) {
                // Values that are neither numbers nor strings, and strings that do not parse,
                // yield null, so the caller falls back to 1.0.
                val value = opt(key) ?: return null
                return when (value) {
                    is Number -> value.toFloat()
                    is String -> value.toFloatOrNull()
                    else -> null
                }
            }
        }
        return null
    }

    /** 收益折损率有效区间 (0, 1]；越界按 1.0。 */
    private fun limitRate(rate: Float): Float {
        // Example: 0.6 stays 0.6, while 0, -0.2 and 1.3 all become 1.
        return if (rate > 1f || rate <= 0f) 1f else rate
    }
}
