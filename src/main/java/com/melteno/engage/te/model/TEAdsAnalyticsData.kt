package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * 广告价值分析数据
 */
data class TEAdsAnalyticsData(
    /**
     * 收入数据
     */
    @SerializedName("revenue")
    val revenue: TEAdsRevenueData,
    /**
     * 激励视频数据
     */
    @SerializedName("rv")
    val rv: TEAdsRVData,
    /**
     * 插屏数据
     */
    @SerializedName("fs")
    val fs: TEAdsFSData,
    /**
     * Banner数据
     */
    @SerializedName("banner")
    val banner: TEAdsBannerData
)
