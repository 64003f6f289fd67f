/*
 * Reads debug override values by key. Each function returns the caller's default unless
 * DataTransferStation.settings.isDebuggerEnabled is set. Otherwise it looks the key up in
 * DataTransferStation.debugSettings, passing the same default for when the key has no usable
 * value.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.model.DataTransferStation

/**
 * 获取bool类型debug值,调试未开启时返回默认值
 */
fun fetchBooleanValue(key: String, defaultValue: Boolean): Boolean {
    // The flag is checked first, so while debugging is off, debugSettings is never read.
    if (!DataTransferStation.settings.isDebuggerEnabled)
        return defaultValue
    return DataTransferStation.debugSettings.optBoolean(key, defaultValue)
}

/**
 * 获取int类型debug值,调试未开启时返回默认值
 */
fun fetchIntValue(key: String, defaultValue: Int): Int {
    if (!DataTransferStation.settings.isDebuggerEnabled)
        return defaultValue
    return DataTransferStation.debugSettings.optInt(key, defaultValue)
}

/**
 * 获取string类型debug值,调试未开启时返回默认值
 */
fun fetchStringValue(key: String, default: String): String {
    if (!DataTransferStation.settings.isDebuggerEnabled)
        return default
    return DataTransferStation.debugSettings.optString(key, default)
}

/**
 * 获取double类型debug值,调试未开启时返回默认值
 */
fun fetchDoubleValue(key: String, defaultValue: Double): Double {
    if (!DataTransferStation.settings.isDebuggerEnabled)
        return defaultValue
    return DataTransferStation.debugSettings.optDouble(key,defaultValue)
}
