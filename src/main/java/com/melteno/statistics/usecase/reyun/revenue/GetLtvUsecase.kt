/*
 * Turns the repository's revenue data into lifetime-value figures, each multiplied by 1000. invoke
 * streams the total on the IO dispatcher, while the suspend methods read only the first emitted
 * RevenueData and look up its per-day maps, counting missing days as zero.
 */
package com.melteno.statistics.usecase.reyun.revenue

import com.melteno.common.model.toprevenue.RevenueData
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.googlead.common.utils.TKLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class GetLtvUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository
) {


    companion object {
        const val TAG = "GetLtvUsecase"
    }

    /**
     * Emits totalRevenue scaled by 1000, like the other methods.
     */
    operator fun invoke(): Flow<Double> = gameStatisticsRepository.revenueData.map { it: RevenueData ->
        it.totalRevenue * 1000
    }.flowOn(Dispatchers.IO)

    /**
     * Reads time window 1 directly rather than summing days.
     */
    suspend fun getFirstDayLtv(): Int = getLtvForTimeWindow(1)

    // Cumulative revenue per day, scaled by 1000
    suspend fun getLtvByDayMap(maxDay: Int): Map<Int, Double> {
        val data = gameStatisticsRepository.revenueData.first()
        val ltvMap = mutableMapOf<Int, Double>()
        var totalRevenue = 0.0
        (1..maxDay).forEach {
            // Running sum: day 1 = 0.5 and day 2 missing with maxDay 2 gives {1: 500.0, 2: 500.0};
            // maxDay below 1 gives an empty map.
            totalRevenue += it.let { day ->
                data.timeWindowRevenue[day]
            } ?: 0.0
            ltvMap[it] = totalRevenue * 1000
        }
        return ltvMap
    }

    // Cumulative UTC-day revenue per day, scaled by 1000
    suspend fun getLtvByDayUtcMap(maxDay: Int): Map<Int, Double> {
        val data = gameStatisticsRepository.revenueData.first()
        val ltvMap = mutableMapOf<Int, Double>()
        var totalRevenue = 0.0
        (1..maxDay).forEach {
            // Same accumulation as getLtvByDayMap, but over dayRevenueUtc.
            totalRevenue += it.let { day ->
                data.dayRevenueUtc[day]
            } ?: 0.0
            ltvMap[it] = totalRevenue * 1000
        }
        return ltvMap
    }

    private suspend fun getLtvForTimeWindow(timeWindow: Int): Int {
        val ltv =
            (gameStatisticsRepository.revenueData.first().timeWindowRevenue[timeWindow] ?: 0.0) * 1000
        TKLog.i(TAG, "$timeWindow ltv : $ltv")
        // toInt truncates toward zero, so revenue 0.0012 becomes 1.2, then 1.
        return ltv.toInt()
    }
}
