/*
 * Records a revenue event without blocking the caller. invoke launches a coroutine on the injected
 * scope using the IO dispatcher. The coroutine gathers the login day for the country, the current
 * time window and the UTC natural day counted from first launch. It passes these with the amount
 * to the game statistics repository, then logs them. Any exception inside the coroutine is handled
 * by the scope, not by the caller.
 */
package com.melteno.statistics.usecase.reyun.revenue

import android.util.Log

import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UpdateRevenueUsecase(
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val getLoginDaysUsecase: GetLoginDaysUsecase,
    private val getTimeWindowUsecase: GetTimeWindowUsecase,
    private val timeStatisticsRepository: TimeStatisticsRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val coroutineScope: CoroutineScope
) {

    companion object {
        const val TAG = "[Sta]UpdateRevenue"
    }

    /**
     * invoke returns before the revenue is stored, so statistics read right after this call may
     * not include it yet.
     */
    operator fun invoke(revenue: Double, country: Country) {
        coroutineScope.launch(ioDispatcher) {
            val loginDay = getLoginDaysUsecase(country)
            val timeWindow = getTimeWindowUsecase()
            val firstLaunchTime = timeStatisticsRepository.getFirstLaunchTime()
            // The UTC day spans from the stored first launch time to when the coroutine actually
            // runs, not to when invoke was called.
            val currentTimeMillis = System.currentTimeMillis()
            val utcNaturalDay = getLoginDaysUsecase.getUtcNaturalDay(
                firstLaunchTime,
                currentTimeMillis
            )
            gameStatisticsRepository.updateRevenue(
                revenue,
                loginDay,
                timeWindow,
                utcNaturalDay
            )
            Log.i(
                TAG,
                "invoke: update new revenue: $revenue, day=$loginDay, utcDay=$utcNaturalDay, timeWindow=$timeWindow"
            )
        }
    }

}
