/*
 * Answers questions about an in-house ad configuration JSON object given once to the constructor.
 * Top-level keys are treated as placement names and mapped to ad types. Each placement's "options"
 * object may carry an "isDisable" flag, and a top-level "extra" object holds "banner",
 * "fullscreen" and "rewardVideo" sub-objects. Each method reads the object fresh and keeps no
 * state, so calls may come in any order. Missing sections are logged and answered with true
 * (disabled) or null.
 */
package com.melteno.strategy.inhouse

import android.util.ArrayMap

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.inhouse.common.DGAdConstant
import com.melteno.strategy.inhouse.util.DGAdConfig

import org.json.JSONObject

/**
 * 格式化配置文件
 * 提取配置文件中可用参数
 */
internal class InHouseConfigParse(private val jsonObject: JSONObject) {

    companion object {
        private const val TAG = "InHouseConfigParse"
    }

    /**
     * @return [DGAdType] : placement key
     */
    fun getPlacements(): ArrayMap<DGAdType, String> {
        val map = ArrayMap<DGAdType, String>()
        // Every top-level key is passed to getAdType. If two keys map to the same ad type, the key
        // met later in iteration overwrites the earlier one.
        jsonObject.keys().forEach { placementKey ->
            map[DGAdConfig.getAdType(placementKey)] = placementKey
        }
        return map
    }

    /**
     * @return
     *         true : 禁用自家插屏 ; false : 可用自家插屏
     */
    fun isDisableInterstitial(): Boolean {
        // A missing placement or missing options both return true. With options present, a missing
        // "isDisable" flag defaults to false, which leaves the interstitial enabled.
        val fullscreen = jsonObject.optJSONObject(DGAdConstant.PLACEMENT_INTERSTITIAL) ?: run {
            DGAdLog.e(TAG, "自家没有插屏配置")
            return true
        }
        val options = fullscreen.optJSONObject("options") ?: run {
            DGAdLog.e(TAG, "自家没有插屏 options 配置")
            return true
        }
        return options.optBoolean("isDisable", false)
    }

    /**
     * @return
     *         true : 禁用自家激励 ; false : 可用自家激励
     */
    fun isDisableRewardVideo(): Boolean {
        // Follows the same rules as the interstitial check, using the rewarded video placement
        // key.
        val rewardedvideo = jsonObject.optJSONObject(DGAdConstant.PLACEMENT_REWARDEDVIDEO) ?: run {
            DGAdLog.e(TAG, "自家没有激励配置")
            return true
        }
        val options = rewardedvideo.optJSONObject("options") ?: run {
            DGAdLog.e(TAG, "自家没有激励 options 配置")
            return true
        }
        return options.optBoolean("isDisable", false)
    }

    /**
     * banner 额外参数
     */
    fun getBannerExtra(): JSONObject? {
        // Returns null both when "extra" is absent and when its "banner" entry is missing or not
        // an object. Only the first case is logged.
        val extra = jsonObject.optJSONObject("extra") ?: run {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("banner")
    }

    /**
     * 插屏 额外参数
     */
    fun getInterstitialExtra(): JSONObject? {
        val extra = jsonObject.optJSONObject("extra") ?: run {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("fullscreen")
    }

    /**
     * 激励 额外参数
     */
    fun getRewardedVideoExtra(): JSONObject? {
        // The rewarded sub-object is looked up as "rewardVideo".
        val extra = jsonObject.optJSONObject("extra") ?: run {
            DGAdLog.e(TAG, "不存在 extra 参数")
            return null
        }
        return extra.optJSONObject("rewardVideo")
    }

}
