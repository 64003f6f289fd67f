/*
 * Turns one set of combined upstream values into a StatisticsData and emits it to the given
 * collector. The invoke operator reads thirteen values from the array by position. It then asks
 * the injected GetStatisticsDataUsecase for the time window, login days, rank and multiplier
 * values and per-day LTV maps, suspending on each flow until its first value arrives. It derives
 * an all-days LTV ratio, caps both per-day maps at 30 days, logs the result and emits one
 * StatisticsData per call.
 */
package com.melteno.statistics.usecase.reyun

import com.melteno.common.model.event.LgData
import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.googlead.common.utils.TKLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Builds a [StatisticsData] from the combined upstream values and emits it.
 */
class StatisticsDataCombiner(
    private val statisticsUsecase: GetStatisticsDataUsecase,
    private val country: Country
) {
    /**
     * The array must hold at least thirteen entries in exactly this order; a missing index, a null
     * or a mistyped entry throws before anything is emitted.
     */
    suspend operator fun invoke(collector: FlowCollector<StatisticsData>, values: Array<out Any?>) {
        val gameDuration = values[0] as Int
        val ltv = values[1] as Double
        val appOpenFrequency = values[2] as Int
        val playerLevel = values[3] as Int
        val adCountNoBanner = values[4] as Int
        val adClicksNoBanner = values[5] as Int
        val victoryCount = values[6] as Int
        val rewardAdCount = values[7] as Int
        val advancedInterstitialRewardedAdCount = values[8] as Int
        val anyInterstitialAdCount = values[9] as Int
        val mixedInterstitialAdCount = values[10] as Int
        val intermediateInterstitialRewardedAdCount = values[11] as Int
        // This cast is unchecked, so the map's key and value types are not verified at runtime.
        val extraEvents = values[12] as Map<AdStatKey, AdBeanData>

        val timeWindow = statisticsUsecase.getTimeWindowUsecase()
        val loginDay = statisticsUsecase.getLoginDaysUsecase(country)
        // loginDay must be read first because it feeds this query; first() takes only the flow's
        // first emission.
        val averageDayRank =
                statisticsUsecase.getDayTopRevenueRankUsecase.getAverageDayRankMap(
                        country,
                        loginDay
                )
                        .first()
        val day1TopRank =
                statisticsUsecase.getDayTopRevenueRankUsecase(country, 1)
                        .first()
        val absoluteRevenueMultiplier =
                statisticsUsecase.getAbsoluteRevenueMultiplierUsecase(country).first()
        // For example, ltv 3.0 with firstDayLtv 1.5 gives allDaysLtv 2.0, and firstDayLtv 0 gives
        // 0.0.
        val firstDayLtv = statisticsUsecase.getLTVUsecase.getFirstDayLtv()
        // Avoid dividing by a non-positive first-day value
        val allDaysLtv =
                if (firstDayLtv <= 0) 0.0 else ltv / firstDayLtv
        val lgData =
                LgData(
                        statisticsUsecase.getLTVUsecase.getFirstDayLtv(),
                        timeWindow,
                        allDaysLtv
                )
        // The cap limits the map's day count, so a timeWindow of 45 becomes 30 while 7 stays 7.
        val ltvByDay = statisticsUsecase.getLTVUsecase.getLtvByDayMap(
            minOf(timeWindow, 30)
        )

        val firstLaunchTime = statisticsUsecase.timeStatisticsRepository.getFirstLaunchTime()
        val currentTime = System.currentTimeMillis()
        // Counts UTC calendar days since first launch, which can differ from timeWindow, so the
        // UTC map gets its own 30-day cap.
        val firstLaunchUtcNaturalDays = statisticsUsecase.getLoginDaysUsecase.getUtcNaturalDay(
            firstLaunchTime,
            currentTime
        )
        val ltvByDayUtc = statisticsUsecase.getLTVUsecase.getLtvByDayUtcMap(
            minOf(firstLaunchUtcNaturalDays, 30)
        )
        // Arguments are positional and many are Int, so a swapped pair would still compile; keep
        // this order aligned with StatisticsData's constructor.
        val data = StatisticsData(
                timeWindow,
                ltv,
                gameDuration,
                appOpenFrequency,
                adCountNoBanner,
                adClicksNoBanner,
                victoryCount,
                rewardAdCount,
                loginDay,
                advancedInterstitialRewardedAdCount,
                anyInterstitialAdCount,
                mixedInterstitialAdCount,
                intermediateInterstitialRewardedAdCount,
                day1TopRank,
                absoluteRevenueMultiplier,
                playerLevel,
                averageDayRank,
                lgData,
                null,
                null,
                ltvByDay,
                ltvByDayUtc,
                extraEvents,
        )

        TKLog.d("GetDataUsecase", "StatisticsData: $data")
        collector.emit(data)
    }
}
