/*
 * Use cases over the time and game statistics repositories. All but the time window pass a
 * repository flow through unchanged. The time window is computed once per call from the configured
 * activation time, or else the stored first launch, and the current clock.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.common.model.config.ToolKitConfig
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

/** The player's time window: the day since activation (or else the first launch), counting from 1. */
class GetTimeWindowUsecase(
    private val config: ToolKitConfig,
    private val timeStatisticsRepository: TimeStatisticsRepository,
) {
    /**
     * Suspends because reading the first launch time from the repository suspends.
     */
    suspend operator fun invoke(): Int {
        // An activation time of 0 or less counts as unset, so the first launch time from the
        // repository is used instead.
        val start = config.activateTime.takeIf { it > 0 } ?: timeStatisticsRepository.getFirstLaunchTime()
        val now = System.currentTimeMillis()
        // With no known start, or with the clock behind the start, the window is day 1.
        if (start <= 0 || now < start) return 1
        // Whole days elapsed, truncated, plus one. For example, a start 50 hours ago gives toDays
        // 2, so the result is day 3.
        return (TimeUnit.MILLISECONDS.toDays(now - start) + 1).toInt()
    }
}

/** Foreground play time in minutes. */
class GetGameDurationUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Flow<Int> = timeStatisticsRepository.gameDuration
}

class GetAppOpenCountUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {
    operator fun invoke(): Flow<Int> = timeStatisticsRepository.appOpenCount
}

class GetPlayerLevelUsecase(private val gameStatisticsRepository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = gameStatisticsRepository.playerLevel
}

class GetVictoryCountUsecase(private val gameStatisticsRepository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = gameStatisticsRepository.victoryCount
}

/** How often each custom game event (and ad_reward) happened. */
class GetEventsUseCase(private val gameStatisticsRepository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Map<String, Int>> = gameStatisticsRepository.events
}
