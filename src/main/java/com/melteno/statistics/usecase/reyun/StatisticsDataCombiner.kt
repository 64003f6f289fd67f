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
     * Reads the combined values by position, so their order must match the upstream sources
     * exactly; a wrong type or order throws ClassCastException, and the map cast is unchecked.
     */
    suspend operator fun invoke(collector: FlowCollector<StatisticsData>, values: Array<out Any?>) {
        val revenue = values[0] as Int
        val dayLtv = values[1] as Double
        val dayNewPlayers = values[2] as Int
        val dayAdRevenue = values[3] as Int
        val dayAdValueTotalUsdMicros = values[4] as Int
        val dayNewAdRevenue = values[5] as Int
        val dayIapRevenue = values[6] as Int
        val token = values[7] as Int
        val activityOrders = values[8] as Int
        val skinOrders = values[9] as Int
        val vipEntryOrders = values[10] as Int
        val activityVipOrders = values[11] as Int
        val adStats = values[12] as Map<AdStatKey, AdBeanData>

        val registerDays = statisticsUsecase.getTimeWindowUsecase()
        val firstLaunchDays = statisticsUsecase.getLoginDaysUsecase(country)
        // Each first() suspends until that flow emits, then takes only its current value.
        val avgPaidRank =
                statisticsUsecase.getDayTopRevenueRankUsecase.getAverageDayRankMap(
                        country,
                        firstLaunchDays
                )
                        .first()
        val lastDayRank =
                statisticsUsecase.getDayTopRevenueRankUsecase(country, 1)
                        .first()
        val rankingSeatCoefficient =
                statisticsUsecase.getAbsoluteRevenueMultiplierUsecase(country).first()
        val firstDayLtv = statisticsUsecase.getLTVUsecase.getFirstDayLtv()
        // Avoid dividing by a non-positive first-day value
        val allDaysLtv =
                if (firstDayLtv <= 0) 0.0 else dayLtv / firstDayLtv
        val lgData =
                LgData(
                        statisticsUsecase.getLTVUsecase.getFirstDayLtv(),
                        registerDays,
                        allDaysLtv
                )
        // The day count is capped at 30, so 45 register days requests 30 entries.
        val lifetimeValue = statisticsUsecase.getLTVUsecase.getLtvByDayMap(
            minOf(registerDays, 30)
        )

        val firstLaunchTime = statisticsUsecase.timeStatisticsRepository.getFirstLaunchTime()
        val currentTime = System.currentTimeMillis()
        // Counts UTC calendar days since first launch, which can differ from registerDays, so the
        // UTC map gets its own 30-day cap.
        val firstLaunchUtcNaturalDays = statisticsUsecase.getLoginDaysUsecase.getUtcNaturalDay(
            firstLaunchTime,
            currentTime
        )
        val lifetimeValueUtc = statisticsUsecase.getLTVUsecase.getLtvByDayUtcMap(
            minOf(firstLaunchUtcNaturalDays, 30)
        )
        val data = StatisticsData(
                registerDays,
                dayLtv,
                revenue,
                dayNewPlayers,
                dayAdValueTotalUsdMicros,
                dayNewAdRevenue,
                dayIapRevenue,
                token,
                firstLaunchDays,
                activityOrders,
                skinOrders,
                vipEntryOrders,
                activityVipOrders,
                lastDayRank,
                rankingSeatCoefficient,
                dayAdRevenue,
                avgPaidRank,
                lgData,
                null,
                null,
                lifetimeValue,
                lifetimeValueUtc,
                adStats,
        )

        TKLog.d("GetDataUsecase", "StatisticsData: $data")
        collector.emit(data)
    }
}
