/*
 * Reads the banner section of a Max configuration object and turns its fields into Kotlin values.
 * Every property is a computed getter, so nothing is cached: each read parses the JSON again, and
 * an empty id list is logged again on each read. Unit id lists come from JSON arrays of strings.
 * Intervals and delays come from a nested integer array or from comma-separated strings. Price
 * overrides come from an array of id/price objects.
 */
package com.melteno.strategy.max.parse

import android.text.TextUtils
import android.util.ArrayMap

import com.melteno.googlead.common.utils.DGAdLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MaxBannerParse(private val jsonObject: JSONObject) {
    companion object {
        private const val TAG = "MaxBannerParse"
    }

    //是否禁用 banner
    val isDisable
        get() = jsonObject.optBoolean("isDisable", false)

    //广告位ID
    val unitId: List<String>
        get() {
            val unitIdList = jsonObject.optJSONArray("unit_id")
            val list = mutableListOf<String>()
            unitIdList?.let {
                for (i in 0 until it.length()) {
                    // The element is cast, not converted, so a number or JSON null in the array
                    // makes the cast throw, while a missing unit_id key only yields an empty list.
                    list.add(it[i] as String)
                }
            }
            // An empty list is still returned to the caller, and this log line is the only signal
            // that the ids are missing.
            if (list.isEmpty()) {
                DGAdLog.e(TAG, "Max banner 广告 ID 为空")
            }
            return list
        }

    //Amazon广告ID
    val amazonUnitId: List<String>
        get() {
            val adIdMax = jsonObject.optJSONArray("amazon_unit_id")
            val list = mutableListOf<String>()
            adIdMax?.let {
                for (i in 0 until it.length()) {
                    list.add(it[i] as String)
                }
            }
            if (list.isEmpty()) {
                DGAdLog.e(TAG, "Max banner 广告 Amazon ID 为空")
            }
            return list
        }

    //平板 Amazon广告ID
    val amazonPadUnitId: List<String>
        get() {
            // Same shape as amazonUnitId but read from the tablet key, with a missing key again
            // giving an empty list plus a log line.
            val adIdMax = jsonObject.optJSONArray("amazon_pad_unit_id")
            val list = mutableListOf<String>()
            adIdMax?.let {
                for (i in 0 until it.length()) {
                    list.add(it[i] as String)
                }
            }
            if (list.isEmpty()) {
                DGAdLog.e(TAG, "Max 激励广告 Amazon pad ID 为空")
            }
            return list
        }

    //请求间隔，需要和不同的策略配合达到不同的效果
    @get:Throws(JSONException::class)
    val requestInterval: List<List<Int>>
        get() {
            // Example: [[1,2],[3]] gives [[1,2],[3]]. Each row must be a JSON array and each
            // element a JSON integer, so a row like 5 or an element like 1.5 or "1" throws on the
            // cast.
            val list = mutableListOf<List<Int>>()
            val requestInterval = jsonObject.optJSONArray("request_interval")
            requestInterval?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    val innerList = mutableListOf<Int>()
                    val innerJsonArray = jsonArray[i] as JSONArray
                    for (j in 0 until innerJsonArray.length()) {
                        innerList.add(innerJsonArray[j] as Int)
                    }
                    list.add(innerList)
                }
            }
            return list
        }

    //请求间隔，需要和不同的策略配合达到不同的效果
    val requestInsideInterval: List<Int>
        get() {
            val list = mutableListOf<Int>()
            val requestStartDelay = jsonObject.optString("request_inside_interval")
            if (!TextUtils.isEmpty(requestStartDelay)) {
                // Spaces are stripped before splitting, so " 1, 3 ,5" becomes [1,3,5]. An empty
                // piece, such as one left by a trailing comma, or any non-numeric text makes toInt
                // throw NumberFormatException.
                val split = requestStartDelay.replace(" ", "").split(",")
                for (i in split) {
                    list.add(i.toInt())
                }
            }
            // The single 2 is used only when the key is missing or its value is empty, because a
            // non-empty string either fills the list or throws.
            if (list.isEmpty()) {
                DGAdLog.e(TAG, "Max banner 广告串行内部广告位之间的请求间隔配置为空, 使用默认配置2")
                list.add(2)
            }
            return list
        }

    //延迟启动配置，需要和不同的策略配合达到不同的效果
    val requestStartDelay: List<Int>
        get() {
            val list = mutableListOf<Int>()
            val requestStartDelay = jsonObject.optString("request_start_delay")
            if (!TextUtils.isEmpty(requestStartDelay)) {
                // Parsed the same way as request_inside_interval, so "0,5" gives [0,5], but the
                // fallback here is [0].
                val split = requestStartDelay.replace(" ", "").split(",")
                for (i in split) {
                    list.add(i.toInt())
                }
            }
            if (list.isEmpty()) {
                DGAdLog.e(TAG, "Max banner 广告延迟启动配置为空, 使用默认配置0")
                list.add(0)
            }
            return list
        }

    // 后台配置
    val admobPlatformPrices: ArrayMap<String, Double>
        get() {
            val arrayMap = ArrayMap<String, Double>()
            // A missing prices array gives an empty map rather than null.
            val prices = jsonObject.optJSONArray("prices") ?: return arrayMap
            for (i in 0 until prices.length()) {
                val priceJson = prices[i] as JSONObject
                // A missing id becomes an empty key, and a missing or non-numeric price becomes
                // NaN. When the same id appears twice, the later entry's price replaces the
                // earlier one.
                val id = priceJson.optString("id")
                val price = priceJson.optDouble("price")
                arrayMap[id] = price
            }
            return arrayMap
        }
}
