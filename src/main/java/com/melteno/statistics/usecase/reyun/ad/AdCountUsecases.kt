/*
 * Use cases that each expose one ad count as a Flow from GameStatisticsRepository.adCount. The
 * boolean picks clicks or views. The lambda gets an ad's type and level and decides whether that
 * ad counts. The classes differ only in that filter, and the flow emits whatever the repository
 * derives from it.
 */
package com.melteno.statistics.usecase.reyun.ad

import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.data.statistics.repository.GameStatisticsRepository
import kotlinx.coroutines.flow.Flow

/** Full-screen (interstitial and rewarded) ad views. */
class GetAdCountNoBannerUsecase(private val repository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, _ -> type != AdType.BANNER }
}

/** Full-screen ad clicks. */
class GetAdClicksNoBannerUsecase(private val repository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = true) { type, _ -> type != AdType.BANNER }
}

/**
 * Rewarded views only, of every level.
 */
class GetRewardAdCountUsecase(private val repository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, _ -> type == AdType.REWARDED }
}

/** Full-screen ad views of the high level. */
class GetAdvancedInterstitialRewardedAdCountUsecase(private val repository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, level -> type != AdType.BANNER && level == AdLevel.HIGH }
}

/** Full-screen ad views of the medium level. */
class GetMediumInterstitialRewardedAdCountUsecase(private val repository: GameStatisticsRepository) {
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, level -> type != AdType.BANNER && level == AdLevel.MEDIUM }
}

/** Interstitial views of any level. */
class GetAnyInterstitialAdCountUsecase(private val repository: GameStatisticsRepository) {
    /**
     * Rewarded ads are left out here, unlike in the no-banner counts.
     */
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, _ -> type == AdType.INTERSTITIAL }
}

/** Full-screen ad views of the high and medium levels together. */
class GetMixedInterstitialAdCountUsecase(private val repository: GameStatisticsRepository) {
    /**
     * Only LOW is excluded, so a non-banner ad of any other level counts.
     */
    operator fun invoke(): Flow<Int> = repository.adCount(clicked = false) { type, level -> type != AdType.BANNER && level != AdLevel.LOW }
}
