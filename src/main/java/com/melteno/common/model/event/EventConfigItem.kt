/*
 * Turns one event configuration entry, stored under short field names, into two other shapes: an
 * Event for reporting and a StatisticsData. toEvent picks a report ratio for a given time window
 * out of the probability array. toStatisticsData copies the counters under descriptive names and
 * rebuilds the nested rule objects. sentCount and lastMatchedValues are the only mutable fields.
 */
package com.melteno.common.model.event

import com.melteno.common.model.statistics.StatisticsData

/**
 * probability and srx are arrays, so the generated equals and hashCode compare them by reference,
 * not by content.
 */
data class EventConfigItem(
    val event: String = "",
    val event_adjust: String,
    val platform: String = "",
    val window: Int = 1,  // 时间窗
    val probability: Array<Double> = emptyArray(),  // 概率
    val jr: Int = 0,  // LTV (ltv)
    val sc: Int = 0,  // 游戏时长 (gameDuration)
    val pc: Int = 0,  // 应用打开频率 (appOpenFrequency)
    val a: Int = 0,  // 广告
    val ca: Int = 0,  // 点击量
    val yx: Int = 0,  // 胜利次数 (victoryCount)
    val dj: Int = 0,  // 玩家当前进度等级 (playerLevel)
    val r: Int = 0,  // 奖励广告数量 (rewardAdCount)
    val l: Int = 1,  // 用户进入游戏的第几天 (loginDay)
    val ga: Int = 0,  // 进阶可中断激励广告次数 (advancedInterstitialRewardedAdCount)
    val rf: Int = 0,  // 任意可中断广告次数 (anyInterstitialAdCount)
    val mf: Int = 0,  // 混合可中断广告次数 (mixedInterstitialAdCount)
    val za: Int = 0,  // 中级可中断激励广告次数 (intermediateInterstitialRewardedAdCount)
    val sr: Int = 0,  // 第1天排行榜最高名次 (day1TopRank)
    val mr: Double = 0.0,  // 绝对收益倍率 (absoluteRevenueMultiplier)
    val srx: Array<Int>? = emptyArray(),  // [第N天, 平均排行榜名次] (averageDayRank)
    val lg: LgData? = null,  // LTV规则
    val lgr: LgrData? = null,  // 起始日到目标日的LTV增长倍数规则 (lgrInfo)
    val lgr_utc0: LgrData? = null,  // 0时区的LTV增长倍数规则 (lgrUtc0Info)
    val extra_events: Map<String, Int>? = null,  // 放其他事件配置项的集合, 需要去掉event, event_adjust和config_id
    val repeat: Int = 1,  // 上报是否重复
    var sentCount: Int = 0,
    var lastMatchedValues: Map<String, Any>? = null  // 上次匹配到的配置
) {
    /**
     * The time window counts from 1, so index timeWindow - 1 is read. A window of 0 or less, one
     * past the array's end, or an empty array gives 100.0. For example, [50.0, 30.0] with window 2
     * gives 30.0, and window 3 gives 100.0. needReportState keeps its default of false.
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
     * jr becomes a Double. srx turns into a one-entry map only when it holds exactly two elements,
     * so [3, 12] gives {3=12}. A null srx or any other size gives an empty map, and a null
     * extra_events gives an empty map too.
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
                // A new LgData is built from lg's three fields. A null lg stays null.
                LgData(
                    ltvInFirstDay = it.ltvInFirstDay,
                    timeWindow = it.timeWindow,
                    multiple = it.multiple
                )
            },
            lgrInfo = lgr?.let {
                // lgr is rebuilt the same way into lgrInfo.
                LgrData(
                    startDay = it.startDay,
                    targetDay = it.targetDay,
                    multiple = it.multiple
                )
            },
            lgrUtc0Info = lgr_utc0?.let {
                // lgr_utc0 maps separately, to lgrUtc0Info.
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
