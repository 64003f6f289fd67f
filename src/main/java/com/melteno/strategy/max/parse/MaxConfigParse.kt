/*
 * Wraps the top-level Max configuration object, a separate price object and the list of mediation
 * names, and exposes them through getters that read the JSON again on every access. The banner,
 * fullscreen and rewardVideo sections are handed to their own parser classes. An extra object
 * holds per-type extra parameters and the FunctionClose_ entries from which blocked channels are
 * built. Floor prices and bid percentages come from priceConfig, with fixed defaults when a
 * section or key is absent. The disable flags and allUnitId build fresh section parsers on each
 * read, so a missing section is logged again on every call.
 */
package com.melteno.strategy.max.parse

import android.text.TextUtils

import com.melteno.googlead.common.utils.DGAdLog

import org.json.JSONObject

class MaxConfigParse(
    private val jsonObject: JSONObject,
    private val priceConfig: JSONObject,
    private val allMediation: ArrayList<String>
) {
    companion object {
        private const val TAG = "MaxConfigParse"
    }

    //是否有 InHouse ad 聚合
    val isHaveInHouse: Boolean
        get() = allMediation.contains("mediation_InHouse")
    
    //Amazon AppId
    val amazonAppId: String
        get() {
            // An empty key is still returned after logging, so callers receive an empty string
            // rather than null.
            val amazonAppKeyMax = jsonObject.optString("amazon_app_key")
            if (TextUtils.isEmpty(amazonAppKeyMax)) {
                DGAdLog.e(TAG, "严重问题 amazon_app_key 为空")
            }
            return amazonAppKeyMax
        }

    //广告能否自动重试
    val disableAutoRetry: Boolean
        get() = jsonObject.optBoolean("disable_auto_retry")

    // Banner 广告配置
    fun getBannerConfig(): MaxBannerParse? {
        // A new parser is created on each call, and a missing or non-object banner value gives
        // null.
        val maxBanner = jsonObject.optJSONObject("banner")
        if (maxBanner == null) {
            DGAdLog.e(TAG, "banner 配置为空, 需要确认 Max 是否有 banner 配置")
            return null
        }
        return MaxBannerParse(maxBanner)
    }

    // 插屏的广告配置
    fun getInterstitialConfig(): MaxInterstitialParse? {
        // Interstitial settings sit under the fullscreen key, which is the same name the extra and
        // price objects use for this ad type.
        val maxInterstitial = jsonObject.optJSONObject("fullscreen")
        if (maxInterstitial == null) {
            DGAdLog.e(TAG, "interstitial 配置为空, 需要确认 Max 是否有 interstitial 配置")
            return null
        }
        return MaxInterstitialParse(maxInterstitial)
    }

    // 激励广告配置
    fun getRewardedVideoConfig(): MaxRewardVideoParse? {
        val rewardVideo = jsonObject.optJSONObject("rewardVideo")
        if (rewardVideo == null) {
            DGAdLog.e(TAG, "rewardVideo 配置为空, 需要确认 Max 是否有 rewardVideo 配置")
            return null
        }
        return MaxRewardVideoParse(rewardVideo)
    }

    // 额外的广告参数
    fun getBannerExtra(): JSONObject? {
        // Only a missing extra object is logged; when extra exists but has no banner object, this
        // returns null without a log line.
        val extra = jsonObject.optJSONObject("extra")
        if (extra == null) {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("banner")
    }

    // 额外的广告参数
    fun getInterstitialExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        if (extra == null) {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("fullscreen")
    }

    // 额外的广告参数
    fun getRewardedVideoExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra")
        if (extra == null) {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("rewardVideo")
    }

    /**
     * Unlike the other extra getters, this one logs nothing when extra is missing.
     */
    fun getNativeExtra(): JSONObject? {
        return jsonObject.optJSONObject("extra")?.optJSONObject("native")
    }

    // 获取限制的渠道.
    // initBlock 会加入到所有的渠道中
    fun getBlockedChannels(adTypeKey: String): Map<String, String> {
        // init 下的 key 直接返回
        if (adTypeKey == "init") {
            // The init key skips the per-type lookup and returns only the global blocks.
            return getInitBlockedChannels()
        }

        // When no object exists under extra for adTypeKey, the result is an empty map, and the
        // global blocks are not added either.
        val full =
            jsonObject.optJSONObject("extra")?.optJSONObject(adTypeKey) ?: return emptyMap()
        // Example: extra.banner {"FunctionClose_A": " x ", "other": 1} gives {A: "x"}, because
        // values are trimmed and keys without the prefix are ignored.
        val ret = full.keys().asSequence()
            .filter { it.startsWith("FunctionClose_") }
            .associate { it.removePrefix("FunctionClose_") to full.optString(it).trim() }
            .toMutableMap()

        // The global blocks are merged in last, so a channel listed in both places ends up with an
        // empty value that replaces the per-type one.
        getInitBlockedChannels().keys.associateTo(ret) { it to "" }

        return ret
    }

    private fun getInitBlockedChannels(): Map<String, String> {
        // A channel is blocked globally when any of the four ad-type sections lists
        // FunctionClose_<channel> with a blank value. Entries with non-blank values are left to
        // the per-type lookup.
        val full = jsonObject.optJSONObject("extra") ?: return emptyMap()
        return listOf("banner", "fullscreen", "rewardVideo", "native")
            .mapNotNull { full.optJSONObject(it) }
            .flatMap { json ->
                json.keys().asSequence()
                    .filter { it.startsWith("FunctionClose_") }
                    .mapNotNull { key ->
                        val channel = key.removePrefix("FunctionClose_")
                        //如果是init FunctionClose_channel: "" 那么是全局生效
                        if (json.optString(key).trim().isEmpty()) {
                            channel to ""
                        } else {
                            null
                        }
                    }
            }
            .toMap()
    }

    // 获取Fs 的高档 cpm
    val fsHighFloorPrice: Double
        get() {
            // The default is used both when the fullscreen object is missing and when middle1 is
            // absent or not numeric.
            return priceConfig.optJSONObject("fullscreen")?.optDouble("middle1", 29.97) ?: 29.97
        }

    // 获取 Rv 的高档 cpm
    val rvHighFloorPrice: Double
        get() {
            return priceConfig.optJSONObject("rewardVideo")?.optDouble("middle1", 37.17) ?: 37.17
        }

    // 获取 Banner 的高档 cpm
    val bannerHighFloorPrice: Double
        get() {
            return priceConfig.optJSONObject("banner")?.optDouble("middle1", 3.02) ?: 3.02
        }

    // 获取Fs 的中档 cpm
    val fsMiddleFloorPrice: Double
        get() {
            // middle2 is read the same way as middle1 but has its own default.
            return priceConfig.optJSONObject("fullscreen")?.optDouble("middle2", 15.72) ?: 15.72
        }

    // 获取 Rv 的中档 cpm
    val rvMiddleFloorPrice: Double
        get() {
            return priceConfig.optJSONObject("rewardVideo")?.optDouble("middle2", 21.83) ?: 21.83
        }

    // 获取 Banner 的中档 cpm
    val bannerMiddleFloorPrice: Double
        get() {
            return priceConfig.optJSONObject("banner")?.optDouble("middle2", 1.64) ?: 1.64
        }

    // fs 的高档收益高于中档的百分比
    // 获取可允许的百分比
    val fsHighPricePct: Double
        get() {
            // bid_pct_high and bid_pct_middle are returned exactly as read, with defaults of 1.3
            // and 1.0, and nothing in this class applies them to a price.
            return priceConfig.optJSONObject("fullscreen")?.optDouble("bid_pct_high", 1.3) ?: 1.3
        }

    // fs 的中档允许范围百分比
    // 获取可允许的百分比
    val fsMiddlePricePct: Double
        get() {
            return priceConfig.optJSONObject("fullscreen")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
        }

    // rv 的高档收益高于中档的百分比
    // 获取可允许的百分比
    val rvHighPricePct: Double
        get() {
            return priceConfig.optJSONObject("rewardVideo")?.optDouble("bid_pct_high", 1.3) ?: 1.3
        }

    // rv 的中档允许范围百分比
    // 获取可允许的百分比
    val rvMiddlePricePct: Double
        get() {
            return priceConfig.optJSONObject("rewardVideo")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
        }

    // banner 的高档收益高于中档的百分比
    // 获取可允许的百分比
    val bannerHighPricePct: Double
        get() {
            return priceConfig.optJSONObject("banner")?.optDouble("bid_pct_high", 1.3) ?: 1.3
        }

    // banner 的中档允许范围百分比
    // 获取可允许的百分比
    val bannerMiddlePricePct: Double
        get() {
            return priceConfig.optJSONObject("banner")?.optDouble("bid_pct_middle", 1.0) ?: 1.0
        }


    // 是否 disable banner
    val isDisableBanner: Boolean
        get() {
            // 如果没有配置, 默认禁用 banner
            val bannerParse = getBannerConfig()
                ?: return true
            // A missing banner section counts as disabled, so this is true both when the section
            // is absent and when its isDisable is true.
            return bannerParse.isDisable
        }

    // 是否 disable 插屏广告
    val isDisableInterstitial: Boolean
        get() {
            // 如果没有配置, 默认禁用插屏广告
            val interstitialParse = getInterstitialConfig()
                ?: return true
            return interstitialParse.isDisable
        }

    // 是否 disable 激励广告
    val isDisableRewardVideo: Boolean
        get() {
            // 如果没有配置, 默认禁用激励广告
            val rewardedVideoParse = getRewardedVideoConfig()
                ?: return true
            return rewardedVideoParse.isDisable
        }

    // 所有的 unit id
    val allUnitId: List<String>
        get() {
            // Ids are joined in banner, interstitial, rewarded order and duplicates are kept. Each
            // call parses all three sections again and logs for any section or id list that is
            // missing.
            val unitId = mutableListOf<String>()
            getBannerConfig()?.unitId?.let { unitId.addAll(it) }
            getInterstitialConfig()?.unitId?.let { unitId.addAll(it) }
            getRewardedVideoConfig()?.unitId?.let { unitId.addAll(it) }
            return unitId
        }
}
