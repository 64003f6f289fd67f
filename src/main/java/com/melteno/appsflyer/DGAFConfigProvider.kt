/*
 * Provides config values by key: string lookup must be implemented, while float and boolean
 * lookups return the default unless overridden.
 */
package com.melteno.appsflyer

interface DGAFConfigProvider {
    fun getStringConfig(key: String, defaultValue: String): String

    fun getFloatConfig(key: String, defaultValue: Float): Float {
        return defaultValue
    }

    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        return defaultValue
    }
}
