package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

/**
 * Because probability and srx are arrays, the generated equals and hashCode compare them by
 * reference, not by contents.
 */
data class EventConfigItem(
    val event: String = "",
    val event_adjust: String,
    val platform: String = "",
    val window: Int = 1,  // 时间窗
    val probability: Array<Double> = emptyArray(),  // 概率
    val jr: Int = 0,  // 跳出率
    val sc: Int = 0,  // 次数
    val pc: Int = 0,  // 内购
    val a: Int = 0,  // 广告
    val ca: Int = 0,  // 点击量
    val yx: Int = 0,  // 有效量
    val dj: Int = 0,  // 当日进入
    val r: Int = 0,  // 留存
    val l: Int = 1,  // 表示第几个关卡
    val ga: Int = 0,  // GA参与次数（启动次数）
    val rf: Int = 0,  // 退款次数
    val mf: Int = 0,  // 最大失败次数
    val za: Int = 0,  // 区域量
    val sr: Int = 0,  // 抽样率
    val mr: Double = 0.0,  // 指定天数内搜索量赢的玩家增长占比
    val srx: Array<Int>? = emptyArray(),  // 分流规则
    val lg: LgData? = null,  // LTV规则
    val lgr: LgrData? = null,  // 留存规则
    val lgr_utc0: LgrData? = null,  // 0时区留存规则
    val extra_events: Map<String, Int>? = null,  // 放其他事件配置项的集合, 需要去掉event, event_adjust和config_id
    val repeat: Int = 1,  // 上报是否重复
    var sentCount: Int = 0,
    var lastMatchedValues: Map<String, Any>? = null  // 上次匹配到的配置
) {
    /**
     * Window is 1-based: with probability [50.0, 20.0], window 2 gives 20.0. Windows 3, 0 or
     * negative fall back to 100.0. needReportState keeps its false default.
     */
    fun toEvent(timeWindow: Int): Event {
        return Event(
            name = event,
            platform = platform,
            adjustEventToken = event_adjust,
            reportRatio = probability.getOrNull(timeWindow - 1) ?: 100.0,
            sentCount = sentCount
        )
    }

    /**
     * srx becomes a one-entry map only with exactly two elements: [3, 7] gives {3=7}. Null or
     * other lengths give an empty map. Null extra_events also becomes empty.
     */
    fun toStatisticsData(): StatisticsData {
        return StatisticsData(
            timeWindow = window,
            ltv = jr.toDouble(),
            gameDuration = sc,
            appOpenFrequency = pc,
            adCountNoBanner = a,
            adClicksNoBanner = ca,
            victoryCount = yx,
            rewardAdCount = r,
            loginDay = l,
            advancedInterstitialRewardedAdCount = ga,
            anyInterstitialAdCount = rf,
            mixedInterstitialAdCount = mf,
            intermediateInterstitialRewardedAdCount = za,
            day1TopRank = sr,
            absoluteRevenueMultiplier = mr,
            playerLevel = dj,
            averageDayRank = srx?.takeIf { it.isNotEmpty() && it.size == 2 }?.let { mapOf(it[0] to it[1]) }
                ?: emptyMap(),
            ltvGrowthInfo = lg?.let {
                // A new LgData is built from lg's fields, not the same instance passed on.
                LgData(
                    ltvInFirstDay = it.ltvInFirstDay,
                    timeWindow = it.timeWindow,
                    multiple = it.multiple
                )
            },
            lgrInfo = lgr?.let {
                LgrData(
                    startDay = it.startDay,
                    targetDay = it.targetDay,
                    multiple = it.multiple
                )
            },
            lgrUtc0Info = lgr_utc0?.let {
                LgrData(
                    startDay = it.startDay,
                    targetDay = it.targetDay,
                    multiple = it.multiple
                )
            },
            extraEvents = extra_events ?: emptyMap()
        )
    }
}
