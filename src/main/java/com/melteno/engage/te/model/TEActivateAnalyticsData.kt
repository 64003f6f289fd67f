package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * 活跃分析数据
 */
data class TEActivateAnalyticsData(
    /**
     * 用户等级
     */
    @SerializedName("level")
    val level: Int,
    /**
     * 广告平台
     */
    @SerializedName("ad_network")
    val adNetwork: String?,
    /**
     * 用户国家
     */
    @SerializedName("country_code")
    val countryCode: String?,
    /**
     * 应用版本
     */
    @SerializedName("app_version")
    val appVersion: String?,
    /**
     * App Bundle ID
     */
    @SerializedName("bundle_id")
    val bundleId: String?,
    /**
     * 用户渠道来源
     */
    @SerializedName("media_source")
    val mediaSource: String?,
    /**
     * 推广活动
     */
    @SerializedName("campaign")
    val campaign: String?,
    /**
     * 活跃天数
     */
    @SerializedName("active_day")
    val activeDay: Int,
    /**
     * 安装天数
     */
    @SerializedName("cohort_day")
    val cohortDay: Int
)
