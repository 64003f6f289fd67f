package com.melteno.common.model.config

/**
 * ToolKit start settings. The game passes its country code and the app's activation time.
 */
data class ToolKitConfig(
    val countryCode: String?,
    val enableLog: Boolean,
    val isDebug: Boolean,
    val activateTime: Long,
)
