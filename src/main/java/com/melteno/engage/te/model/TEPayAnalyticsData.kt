/*
 * Holds payment statistics read from JSON, with each @SerializedName annotation tying a Kotlin
 * property to its snake_case key. The values fall into overall totals, per-day, per-week and
 * latest-7-day groups. Money amounts are Float and raw payment counts are Int, while averaged
 * counts are Float.
 */
package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Properties can be renamed freely, but each annotation's key must stay as it is, or Gson will no
 * longer match that field when parsing.
 */
data class TEPayAnalyticsData(
    @SerializedName("total_paid_amount")
    val totalPaidAmount: Float,

    @SerializedName("total_paid_num")
    val totalPaidNum: Int,

    @SerializedName("max_paid_amount_day")
    val maxPaidAmountDay: Float,

    @SerializedName("max_paid_num_day")
    val maxPaidNumDay: Int,

    @SerializedName("avg_paid_amount_day")
    val avgPaidAmountDay: Float,

    @SerializedName("avg_paid_num_day")
    val avgPaidNumDay: Float,

    @SerializedName("paid_amount_cur_day")
    val paidAmountCurDay: Float,

    @SerializedName("paid_num_cur_day")
    val paidNumCurDay: Int,

    @SerializedName("max_paid_amount_week")
    val maxPaidAmountWeek: Float,

    @SerializedName("max_paid_num_week")
    val maxPaidNumWeek: Int,

    @SerializedName("avg_paid_amount_week")
    val avgPaidAmountWeek: Float,

    @SerializedName("avg_paid_num_week")
    val avgPaidNumWeek: Float,

    @SerializedName("paid_amount_cur_week")
    val paidAmountCurWeek: Float,

    @SerializedName("paid_num_cur_week")
    val paidNumCurWeek: Int,

    @SerializedName("paid_amount_latest_7_day")
    val paidAmountLatest7Day: Float,

    @SerializedName("paid_num_latest_7_day")
    val paidNumLatest7Day: Int,

    @SerializedName("avg_paid_amount_latest_7_day")
    val avgPaidAmountLatest7Day: Float,

    @SerializedName("avg_paid_num_latest_7_day")
    val avgPaidNumLatest7Day: Float,

    @SerializedName("avg_paid_per_time_latest_7_day")
    val avgPaidPerTimeLatest7Day: Float
)
