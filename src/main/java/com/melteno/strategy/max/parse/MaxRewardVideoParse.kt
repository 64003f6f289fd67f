/*
 * Reads the same JSON layout for Max rewarded-video ads, with computed properties that re-read the
 * wrapped JSONObject on each access. It has no Amazon video ids and so no video flag. Absent
 * fields yield defaults or empty collections and log an error, and elements of the wrong JSON type
 * throw. requestInterval reads unitId both to build its default and to compare sizes.
 */
package com.melteno.strategy.max.parse

import android.text.TextUtils
import android.util.ArrayMap
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONArray
import org.json.JSONObject

class MaxRewardVideoParse(private val jsonObject: JSONObject) {

    companion object {
        private const val TAG = "MaxRewardVideoParse"
    }

    val isParallel: Boolean get() {
        return jsonObject.optBoolean("isParallel", false)
    }

    val isDisable: Boolean get() {
        return jsonObject.optBoolean("isDisable", false)
    }

    /**
     * Non-string entries in "unit_id" throw ClassCastException. An absent or empty array gives an
     * empty list and logs the error each time the property is read.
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
            DGAdLog.e(TAG, "Max 激励广告 ID 为空")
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
            DGAdLog.e(TAG, "Max 激励广告 Amazon ID 为空")
        }

        return unitIdList
    }

    val requestInterval: List<List<Int>> get() {
        val result: MutableList<List<Int>> = mutableListOf()

        val jsonArray = jsonObject.optJSONArray("request_interval")
        jsonArray?.also {
            it.length().also {
                for (i in 0 until it) {
                    // Every element of "request_interval" must itself be a JSON array, or this
                    // cast throws. Its numbers must be integers for the Int cast below.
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
            // When no interval is configured, each unit id gets its own 10..50 list, so three ids
            // give three identical five-element lists.
            unitId.forEach {
                result.add(arrayListOf(10, 20, 30, 40, 50))
            }
        }

        if (unitId.size != result.size) {
            DGAdLog.e(TAG, "Max 激励配置的广告数量和请求间隔数量不一致")
        }

        return result
    }

    val requestInsideInterval: List<Int> get() {
        val result: MutableList<Int> = mutableListOf()

        val requestInsideInterval = jsonObject.optString("request_inside_interval")
        if (!TextUtils.isEmpty(requestInsideInterval)) {
            // "3, 7,9" becomes [3, 7, 9] once spaces are removed. A trailing comma leaves an empty
            // token, and toInt then throws.
            val requestInsideIntervalList = requestInsideInterval.replace(" ", "").split(",")
            requestInsideIntervalList.forEach {
                result.add(it.toInt())
            }
        }

        // 默认配置
        if (result.isEmpty()) {
            DGAdLog.e(TAG, "Max 激励广告串行内部广告位之间的请求间隔配置为空, 使用默认配置5")
            result.add(5)
        }

        return result
    }

    val requestStartDelay: List<Int> get() {
        val result: MutableList<Int> = mutableListOf()

        // An absent key reads as an empty string, so the single default of 0 is used.
        val requestStartDelay = jsonObject.optString("request_start_delay")
        if (!TextUtils.isEmpty(requestStartDelay)) {
            val requestStartDelayList = requestStartDelay.replace(" ", "").split(",")
            requestStartDelayList.forEach {
                result.add(it.toInt())
            }
        }

        // 默认配置
        if (result.isEmpty()) {
            DGAdLog.e(TAG, "Max 激励广告延迟启动配置为空, 使用默认配置0")
            result.add(0)
        }

        return result
    }

    /**
     * Builds an id-to-price map from "prices", whose entries must be JSON objects. Absent ids map
     * under an empty-string key, absent prices are NaN, and a later duplicate id overwrites an
     * earlier one.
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
