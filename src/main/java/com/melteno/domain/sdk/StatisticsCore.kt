/*
 * Exposes the game-facing statistics calls. Each one except updateRevenue launches a repository
 * write in the injected scope and returns before it finishes, so the caller never sees completion
 * or failure.
 */
package com.melteno.domain.sdk

import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.statistics.usecase.reyun.revenue.UpdateRevenueUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Records what the game and its ads report; each call returns at once and is stored in the
 * background.
 */
class StatisticsCore internal constructor(
    private val scope: CoroutineScope,
    private val gameStatisticsRepository: GameStatisticsRepository,
    private val updateRevenueUsecase: UpdateRevenueUsecase,
    private val country: Country,
) {
    fun setPlayerLevel(level: Int) {
        scope.launch { gameStatisticsRepository.setPlayerLevel(level) }
    }

    fun setVictoryCount(count: Int) {
        scope.launch { gameStatisticsRepository.setVictoryCount(count) }
    }

    fun onEvent(name: String) {
        scope.launch { gameStatisticsRepository.addEvent(name) }
    }

    /**
     * Runs the revenue use case directly, with the country fixed when ToolKit created this core,
     * and returns whatever the use case returns.
     */
    fun updateRevenue(revenue: Double) = updateRevenueUsecase(revenue, country)

    fun recordAdViewed(type: AdType, level: AdLevel) {
        // Views and clicks share recordAd and differ only in the clicked flag.
        scope.launch { gameStatisticsRepository.recordAd(type, level, clicked = false) }
    }

    fun recordAdClicked(type: AdType, level: AdLevel) {
        scope.launch { gameStatisticsRepository.recordAd(type, level, clicked = true) }
    }
}
