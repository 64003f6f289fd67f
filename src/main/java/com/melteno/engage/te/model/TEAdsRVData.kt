/*
 * Holds rv watch counts and averages by day, by week and over the latest 7 days, matching
 * TEAdsFSData field for field with rv in place of fs in every Gson key.
 */
package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * The revenue-per-watch average is a Double while the other averages are Float; as with
 * TEAdsFSData, an absent key yields zero because Gson skips the constructor.
 */
data class TEAdsRVData(
    @SerializedName(value = "total_rv_watch_num")
    val totalRvWatchNum: Int,
    @SerializedName(value = "max_rv_watch_num_day")
    val maxRvWatchNumDay: Int,
    @SerializedName(value = "avg_rv_watch_num_day")
    val avgRvWatchNumDay: Float,
    @SerializedName(value = "rv_watch_num_cur_day")
    val rvWatchNumCurDay: Int,
    @SerializedName(value = "max_rv_watch_num_week")
    val maxRvWatchNumWeek: Int,
    @SerializedName(value = "avg_rv_watch_num_week")
    val avgRvWatchNumWeek: Float,
    @SerializedName(value = "rv_watch_num_cur_week")
    val rvWatchNumCurWeek: Int,
    @SerializedName(value = "rv_watch_num_latest_7_day")
    val rvWatchNumLatest7Day: Int,
    @SerializedName(value = "avg_rv_watch_num_latest_7_day")
    val avgRvWatchNumLatest7Day: Float,
    @SerializedName(value = "avg_rv_rev_per_watch_latest_7_day")
    val avgRvRevPerWatchLatest7Day: Double,
)
