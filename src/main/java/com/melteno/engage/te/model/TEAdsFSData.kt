/*
 * Holds fs watch counts and averages by day, by week and over the latest 7 days, decoded from JSON
 * by Gson using the snake_case keys given in @SerializedName.
 */
package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling its constructor, since there is no no-arg one, so a key
 * absent from the JSON leaves its numeric field at zero instead of failing.
 */
data class TEAdsFSData(
    @SerializedName(value = "total_fs_watch_num")
    val totalFsWatchNum: Int,
    @SerializedName(value = "max_fs_watch_num_day")
    val maxFsWatchNumDay: Int,
    @SerializedName(value = "avg_fs_watch_num_day")
    val avgFsWatchNumDay: Float,
    @SerializedName(value = "fs_watch_num_cur_day")
    val fsWatchNumCurDay: Int,
    @SerializedName(value = "max_fs_watch_num_week")
    val maxFsWatchNumWeek: Int,
    @SerializedName(value = "avg_fs_watch_num_week")
    val avgFsWatchNumWeek: Float,
    @SerializedName(value = "fs_watch_num_cur_week")
    val fsWatchNumCurWeek: Int,
    @SerializedName(value = "fs_watch_num_latest_7_day")
    val fsWatchNumLatest7Day: Int,
    @SerializedName(value = "avg_fs_watch_num_latest_7_day")
    val avgFsWatchNumLatest7Day: Float,
    @SerializedName(value = "avg_fs_rev_per_watch_latest_7_day")
    val avgFsRevPerWatchLatest7Day: Double,
)
