package com.melteno.common.global.model.config

/**
 * GlobalTrack start settings: the player's country code (the Taichi config is filtered by it),
 * debug logging, and whether foreground play time is tracked for the time events.
 */
data class GlobalTrackConfig(
    val countryCode: String?,
    val isDebug: Boolean,
    val trackForegroundTime: Boolean,
)
