/*
 * Converts org.json trees into plain Kotlin maps and lists recursively, keeping key order. It also
 * checks a user's media source against the configured revenue media sources.
 */
@file:JvmName("DGAppsFlyerImplKt")

package com.melteno.appsflyer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

//扩展函数，把 JSONObject 转换为 Map
internal fun DGAppsFlyerImpl.toMap(jsonObject: JSONObject?): Map<String, Any> {
    val map: MutableMap<String, Any> = LinkedHashMap()
    if (jsonObject == null) {
        return map
    }
    try {
        val keysItr = jsonObject.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            // Nested objects and arrays are converted; any other value, including JSONObject.NULL,
            // is stored as it is.
            var value = jsonObject[key]
            if (value is JSONObject) {
                value = this.toMap(value)
            } else if (value is JSONArray) {
                value = this.toList(value)
            }
            map[key] = value
        }
    } catch (e: JSONException) {
        // In debug mode the parse error is rethrown; otherwise the entries read so far are
        // returned.
        if (DGAppsFlyer.shared().isDebug()) throw e
    }
    return map
}

//扩展函数，把 JSONArray 转换为 List
private fun DGAppsFlyerImpl.toList(jsonArray: JSONArray?): List<Any> {
    val list: MutableList<Any> = ArrayList()
    if (jsonArray == null) {
        return list
    }
    try {
        for (i in 0 until jsonArray.length()) {
            var value = jsonArray[i]
            if (value is JSONObject) {
                value = this.toMap(value)
            } else if (value is JSONArray) {
                value = this.toList(value)
            }
            list.add(value)
        }
    } catch (e: JSONException) {
        if (DGAppsFlyer.shared().isDebug()) throw e
    }
    return list
}

internal fun isAFRevenueMediaSourceMatched(
    mediaSources: List<String>,
    userMediaSource: String?
): Boolean {
    if (mediaSources.isEmpty()) {
        return false
    }
    // Example: sources [Foo] match the user value " foo ", because the user value is trimmed and
    // compared ignoring case; a null or blank user value never matches.
    val mediaSource = userMediaSource?.trim().orEmpty()
    if (mediaSource.isEmpty()) {
        return false
    }
    return mediaSources.any { it.equals(mediaSource, ignoreCase = true) }
}
