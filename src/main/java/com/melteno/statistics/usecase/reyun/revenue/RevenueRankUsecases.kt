/*
 * Revenue rank and multiplier use cases that keep the call shape of rank-based statistics but look
 * nothing up. Each ignores its arguments and returns a flow of one constant.
 */
package com.melteno.statistics.usecase.reyun.revenue

import com.melteno.common.model.statistics.Country
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The player's revenue rank among the players of the country. The SDK holds no rank tables, so
 * the rank is always 0 (no rank) and the average-rank map is empty; event thresholds on rank never
 * match.
 */
class GetDayTopRevenueRankUsecase {
    /**
     * flowOf emits NO_RANK once and completes; country and day are never read.
     */
    operator fun invoke(country: Country, day: Int): Flow<Int> = flowOf(NO_RANK)

    /**
     * Emits one empty map and completes, so callers must handle a map with no entries.
     */
    fun getAverageDayRankMap(country: Country, loginDays: Int): Flow<Map<Int, Int>> = flowOf(emptyMap())

    companion object {
        const val NO_RANK = 0
    }
}

/**
 * The player's revenue as a multiple of the country's; without rank tables it is 0 (unknown), so
 * thresholds on it never match.
 */
class GetAbsoluteRevenueMultiplierUsecase {
    operator fun invoke(country: Country): Flow<Double> = flowOf(0.0)
}
