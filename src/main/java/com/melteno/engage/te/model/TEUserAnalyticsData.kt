/*
 * Gson model that groups four analytics sections (pay, level clearing, ads and activation), each
 * bound to its own snake_case JSON key.
 */
package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

data class TEUserAnalyticsData(
    @SerializedName("pay_analytics")
    val payAnalytics: TEPayAnalyticsData,
    @SerializedName("clear_level_analytics")
    val clearLevelAnalytics: TEClearLevelAnalyticsData,
    @SerializedName("ads_analytics")
    val adsAnalytics: TEAdsAnalyticsData,
    @SerializedName("activate_analytics")
    val activateAnalytics: TEActivateAnalyticsData,
)
