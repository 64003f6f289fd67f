package com.melteno.engage.te.model

/**
 * All-time player totals kept by ClientDataAnalytics; every field starts at zero.
 */
data class TEPlayerDataTotal(
    var payAmountTotal: Float = 0f,
    var payAmountTotalOnly: Float = 0f,
    var payNumTotal: Int = 0,
    var clearLevelTotal: Int = 0,
    var levelConsumeTotal: Int = 0,
    var adsRevenueTotal: Double = 0.0,
    var adsRevenueTotalOnly: Double = 0.0,
    var rvWatchTotal: Int = 0,
    var rvWatchTotalOnly: Int = 0,
    var fsWatchTotal: Int = 0,
    var fsWatchTotalOnly: Int = 0,
    var bannerWatchTotal: Int = 0
)
