/*
 * Wraps a parsed JSON config and reads from it without throwing: top-level sections by key, the
 * names of top-level keys containing "mediation", and three per-format numbers from the
 * "globalConfig" section. The three getSubs methods share one path: fetch globalConfig, map the ad
 * type to the "fullscreen", "banner" or "rewardVideo" sub-object, read one field with a fallback,
 * and log the value read. Each returns its fallback on every miss: 2 for tp_queue_time, 1.0 for
 * tp_ecpm_off and 1 for tp_max_show.
 */
package com.melteno.griffin.parse

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

class GlobalConfigParse(private val result: JSONObject) {
    /**
     * Matched as a case-sensitive substring, so "mediation_a" and "admediation" both count but
     * "Mediation" does not.
     */
    private val mediationKey = "mediation"

    fun getConfig(key: String) = result.optJSONObject(key)

    fun getGlobalConfig() = result.optJSONObject("globalConfig")

    fun getInfo(): JSONObject? = result.optJSONObject("info")

    fun getMediation(): ArrayList<String> {
        val list = arrayListOf<String>()
        val iterator = result.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (key.contains(mediationKey)) {
                list.add(key)
            }
        }
        // Empty when no key matches, and free of duplicates because JSON object keys are unique.
        return list
    }

    /**
     * 三方补充下次请求时间
     */
    fun getSubsLimit(adType: DGAdType): Int {
        val globalConfig = getGlobalConfig() ?: run {
            DGAdLog.e(TAG, "错误, 全局配置为空")
            return 2
        }
        // Any DGAdType besides these three gets null here and so the fallback.
        val adConfig = when (adType) {
            DGAdType.Interstitial -> globalConfig.optJSONObject("fullscreen")
            DGAdType.Banner -> globalConfig.optJSONObject("banner")
            DGAdType.RewardedVideo -> globalConfig.optJSONObject("rewardVideo")
            else -> null
        }
        // The log fires only when the format section exists, even if the field is missing and 2 is
        // used; the trailing ?: 2 covers a missing section.
        return adConfig?.optInt("tp_queue_time", 2)?.also {
            DGAdLog.d(
                TAG,
                "超时重制配置时间:${it}"
            )
        } ?: 2
    }

    /**
     * 三方补充折扣率
     */
    fun getSubsDiscount(adType: DGAdType): Double {
        val globalConfig = getGlobalConfig() ?: run {
            DGAdLog.e(TAG, "错误, 全局配置为空")
            return 1.0
        }
        val adConfig = when (adType) {
            DGAdType.Interstitial -> globalConfig.optJSONObject("fullscreen")
            DGAdType.Banner -> globalConfig.optJSONObject("banner")
            DGAdType.RewardedVideo -> globalConfig.optJSONObject("rewardVideo")
            else -> null
        }
        return adConfig?.optDouble("tp_ecpm_off", 1.0)?.also {
            DGAdLog.d(
                TAG,
                "三方折扣率配置:${it}"
            )
        } ?: 1.0
    }

    /**
     * 三方补充展示次数限制
     */
    fun getSubsMaxPresents(adType: DGAdType): Int {
        val globalConfig = getGlobalConfig() ?: run {
            DGAdLog.e(TAG, "错误, 全局配置为空")
            return 1
        }
        val adConfig = when (adType) {
            DGAdType.Interstitial -> globalConfig.optJSONObject("fullscreen")
            DGAdType.Banner -> globalConfig.optJSONObject("banner")
            DGAdType.RewardedVideo -> globalConfig.optJSONObject("rewardVideo")
            else -> null
        }
        return adConfig?.optInt("tp_max_show",1)?.also {
            DGAdLog.d(
                TAG,
                "第三方补充次数限制:${it}"
            )
        } ?: 1
    }


    companion object {
        private const val TAG = "AdCacheManager"
    }

}
