/*
 * Reads an ad-strategy JSON object for Max interstitial ads and exposes its fields as computed
 * properties that re-read the wrapped JSONObject on every access and cache nothing. Missing or
 * empty fields fall back to defaults or empty collections and log an error, while elements of the
 * wrong JSON type throw. requestInterval uses unitId to size its default and to check that both
 * lists line up.
 */
package com.melteno.strategy.max.parse

import android.text.TextUtils
import android.util.ArrayMap
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONArray
import org.json.JSONObject

class MaxInterstitialParse(private val jsonObject: JSONObject) {

    companion object {
        private const val TAG = "MaxInterstitialParse"
    }

    val isParallel: Boolean get() {
        return jsonObject.optBoolean("isParallel", false)
    }

    val isDisable: Boolean get() {
        return jsonObject.optBoolean("isDisable", false)
    }

    /**
     * A missing "unit_id" gives an empty list, and a non-string element makes the cast throw
     * ClassCastException. The empty-list error is logged on every read, including the reads made
     * inside requestInterval.
     */
    val unitId: List<String> get() {
        val jsonArray = jsonObject.optJSONArray("unit_id")
        val unitIdList: MutableList<String> = mutableListOf()
        jsonArray?.also {
            it.length().also {
                for (i in 0 until it) {
                    jsonArray.get(i).also {
                        unitIdList.add(it as String)
                    }
                }
            }
        }

        if (unitIdList.isEmpty()) {
            DGAdLog.e(TAG, "Max 插屏广告 ID 为空")
        }

        return unitIdList
    }

    val amazonUnitId: List<String> get() {
        val jsonArray = jsonObject.optJSONArray("amazon_unit_id")
        val unitIdList: MutableList<String> = mutableListOf()
        jsonArray?.also {
            it.length().also {
                for (i in 0 until it) {
                    jsonArray.get(i).also {
                        unitIdList.add(it as String)
                    }
                }
            }
        }

        if (unitIdList.isEmpty()) {
            DGAdLog.e(TAG, "Max 插屏广告 Amazon ID 为空")
        }

        return unitIdList
    }

    val amazonVideoUnitId: List<String> get() {
        val jsonArray = jsonObject.optJSONArray("amazon_video_unit_id")
        val unitIdList: MutableList<String> = mutableListOf()
        jsonArray?.also {
            it.length().also {
                for (i in 0 until it) {
                    jsonArray.get(i).also {
                        unitIdList.add(it as String)
                    }
                }
            }
        }

        if (unitIdList.isEmpty()) {
            DGAdLog.e(TAG, "Max 插屏广告 Amazon Video ID 为空")
        }

        return unitIdList
    }

    /**
     * True exactly when "amazon_video_unit_id" has at least one entry. Because it reads
     * amazonVideoUnitId, an empty list also logs that getter's error.
     */
    val isVideo: Boolean get() {
        if (amazonVideoUnitId.isEmpty()) {
            return false
        }
        return true
    }

    /**
     * Each inner JSON array becomes one list of Ints, paired by index with unitId. Elements must
     * be JSON integers, so a value such as 10.5 is read as a Double and the Int cast throws.
     */
    val requestInterval: List<List<Int>> get() {
        val result: MutableList<List<Int>> = mutableListOf()

        val jsonArray = jsonObject.optJSONArray("request_interval")
        jsonArray?.also {
            it.length().also {
                for (i in 0 until it) {
                    val fillMatchStrategy = jsonArray.get(i) as JSONArray

                    val list: MutableList<Int> = mutableListOf()
                    fillMatchStrategy.length().also {
                        for (j in 0 until it) {
                            list.add(fillMatchStrategy.get(j) as Int)
                        }
                    }
                    result.add(list)
                }
            }
        }

        // 默认配置
        if (result.isEmpty()) {
            // Adds one default list per unit id. Two ids and no "request_interval" give
            // [[10,20,30,40,50],[10,20,30,40,50]]. No ids give an empty result, and the size check
            // below then passes because 0 == 0.
            unitId.forEach {
                result.add(arrayListOf(10, 20, 30, 40, 50))
            }
        }

        if (unitId.size != result.size) {
            DGAdLog.e(TAG, "Max 插屏配置的广告数量和请求间隔数量不一致")
        }

        return result
    }

    val requestInsideInterval: List<Int> get() {
        val result: MutableList<Int> = mutableListOf()

        // optString returns an empty string when the key is absent, so a missing field takes the
        // default path.
        val requestInsideInterval = jsonObject.optString("request_inside_interval")
        if (!TextUtils.isEmpty(requestInsideInterval)) {
            // Spaces are stripped before splitting, so " 5, 10" becomes [5, 10]. An empty token,
            // as in "5,,10", or any non-number makes toInt throw NumberFormatException.
            val requestInsideIntervalList = requestInsideInterval.replace(" ", "").split(",")
            requestInsideIntervalList.forEach {
                result.add(it.toInt())
            }
        }

        // 默认配置
        if (result.isEmpty()) {
            DGAdLog.e(TAG, "Max 插屏广告串行内部广告位之间的请求间隔配置为空, 使用默认值5")
            result.add(5)
        }

        return result
    }

    val requestStartDelay: List<Int> get() {
        val result: MutableList<Int> = mutableListOf()

        val requestStartDelay = jsonObject.optString("request_start_delay")
        if (!TextUtils.isEmpty(requestStartDelay)) {
            val requestStartDelayList = requestStartDelay.replace(" ", "").split(",")
            requestStartDelayList.forEach {
                result.add(it.toInt())
            }
        }

        // 默认配置
        if (result.isEmpty()) {
            DGAdLog.e(TAG, "Max 插屏广告延迟启动配置为空, 使用默认配置0")
            result.add(0)
        }

        return result
    }

    /**
     * Maps each "prices" entry's "id" to its "price", and a missing array gives an empty map. A
     * missing id becomes an empty-string key, a missing price becomes NaN, and a repeated id keeps
     * the last price.
     */
    val admobPlatformPrices: ArrayMap<String, Double> get() {
        val prices = ArrayMap<String, Double>()
        val jsonArray = jsonObject.optJSONArray("prices") ?: return prices
        for (i in 0 until jsonArray.length()) {
            val jsonObj = jsonArray.get(i) as JSONObject

            val key = jsonObj.optString("id")
            val price = jsonObj.optDouble("price")

            prices.put(key, price)
        }
        return prices
    }
}
