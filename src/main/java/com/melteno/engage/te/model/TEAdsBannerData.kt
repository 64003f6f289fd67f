package com.melteno.engage.te.model

import com.google.gson.annotations.SerializedName

/**
 * Banner广告数据
 */
data class TEAdsBannerData(
    /**
     *
    角色创建以来，一共看了多少次banner */
    @SerializedName("total_banner_watch_num")
    val totalBannerWatchNum: Int,
    /**
     *
    当前活跃天中，角色最高历史单日banner次数 */
    @SerializedName("max_banner_watch_num_day")
    val maxBannerWatchNumDay: Int,
    /**
     *
    历史活跃天中，平均单日Banner次数 */
    @SerializedName("avg_banner_watch_num_day")
    val avgBannerWatchNumDay: Float,
    /**
     *
    当前活跃天banner次数 */
    @SerializedName("banner_watch_num_cur_day")
    val bannerWatchNumCurDay: Int,
    /**
     *
    当前活跃周中，角色最高历史单周banner次数 */
    @SerializedName("max_banner_watch_num_week")
    val maxBannerWatchNumWeek: Int,
    /**
     *
    历史活跃周中，平均单周Banner次数 */
    @SerializedName("avg_banner_watch_num_week")
    val avgBannerWatchNumWeek: Float,
    /**
     *
    当前活跃周Banner次数 */
    @SerializedName("banner_watch_num_cur_week")
    val bannerWatchNumCurWeek: Int,
    /**
     *
    当日前7天活跃日banner次数 */
    @SerializedName("banner_watch_num_latest_7_day")
    val bannerWatchNumLatest7Day: Int,
    /**
     *
    前7日中，平均单日Banner次数 */
    @SerializedName("avg_banner_watch_num_latest_7_day")
    val avgBannerWatchNumLatest7Day: Float,
    /**
     *
    前7日中，平均每个Banner显示收益 */
    @SerializedName("avg_banner_rev_per_watch_latest_7_day")
    val avgBannerRevPerWatchLatest7Day: Double
)
