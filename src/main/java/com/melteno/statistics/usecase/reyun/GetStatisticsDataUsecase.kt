/*
 * Builds one stream of statistics for a given country by merging thirteen metric flows, each
 * produced by its own use case. The flows are passed to combineTransform in a fixed order, and
 * that same order is the order of the values array. On every combined update, the array, the
 * country and this use case are handed to a new StatisticsDataCombiner, which writes to the output
 * collector. The other injected dependencies are not read here and are kept internal, so code in
 * the same module can reach them through the instance the combiner receives.
 */
package com.melteno.statistics.usecase.reyun

import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.ad.GetAdClicksNoBannerUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAdCountNoBannerUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAdvancedInterstitialRewardedAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAnyInterstitialAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetMediumInterstitialRewardedAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetMixedInterstitialAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetRewardAdCountUsecase
import com.melteno.statistics.usecase.reyun.game.GetAppOpenCountUsecase
import com.melteno.statistics.usecase.reyun.game.GetEventsUseCase
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetPlayerLevelUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase
import com.melteno.statistics.usecase.reyun.game.GetVictoryCountUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetAbsoluteRevenueMultiplierUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetDayTopRevenueRankUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetLtvUsecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combineTransform

/**
 * combineTransform emits nothing until each of the thirteen flows has produced at least one value.
 * After that, any new value from any of them reruns the transform with the latest value of every
 * flow, and a flow that has completed keeps contributing its last value. The result is cold, so
 * each collector starts all thirteen upstream flows again. Because values is positional, adding or
 * reordering a flow requires updating both the index comment and anything that indexes the array.
 */
class GetStatisticsDataUsecase(
    internal val getTimeWindowUsecase: GetTimeWindowUsecase,
    private val getGameDurationUsecase: GetGameDurationUsecase,
    internal val getLTVUsecase: GetLtvUsecase,
    private val getAppOpenCountUsecase: GetAppOpenCountUsecase,
    private val getPlayerLevelUsecase: GetPlayerLevelUsecase,
    private val getAdCountNoBannerUsecase: GetAdCountNoBannerUsecase,
    private val getAdClicksNoBannerUsecase: GetAdClicksNoBannerUsecase,
    private val getVictoryCountUsecase: GetVictoryCountUsecase,
    private val getRewardAdCountUsecase: GetRewardAdCountUsecase,
    internal val getLoginDaysUsecase: GetLoginDaysUsecase,
    private val getAdvancedInterstitialRewardedAdCountUseCase: GetAdvancedInterstitialRewardedAdCountUsecase,
    private val getAnyInterstitialCountUsecase: GetAnyInterstitialAdCountUsecase,
    private val getMixedInterstitialAdCountUsecase: GetMixedInterstitialAdCountUsecase,
    private val getIntermediateInterstitialRewardedAdCountUsesCase: GetMediumInterstitialRewardedAdCountUsecase,
    internal val getDayTopRevenueRankUsecase: GetDayTopRevenueRankUsecase,
    internal val getAbsoluteRevenueMultiplierUsecase: GetAbsoluteRevenueMultiplierUsecase,
    private val getEventsUseCase: GetEventsUseCase,
    internal val timeStatisticsRepository: TimeStatisticsRepository
) {
    // flows: 0 duration, 1 ltv, 2 app opens, 3 level, 4 ad count, 5 ad clicks, 6 victories,
    // 7 rewarded, 8 advanced, 9 any interstitial, 10 mixed, 11 intermediate, 12 events
    fun invoke(country: Country): Flow<StatisticsData> = combineTransform(
        getGameDurationUsecase(), getLTVUsecase(), getAppOpenCountUsecase(),
        getPlayerLevelUsecase(), getAdCountNoBannerUsecase(), getAdClicksNoBannerUsecase(),
        getVictoryCountUsecase(), getRewardAdCountUsecase(),
        getAdvancedInterstitialRewardedAdCountUseCase(), getAnyInterstitialCountUsecase(),
        getMixedInterstitialAdCountUsecase(), getIntermediateInterstitialRewardedAdCountUsesCase(),
        getEventsUseCase()
    ) { values ->
        StatisticsDataCombiner(this@GetStatisticsDataUsecase, country)(this, values)
    }

    companion object {
        /**
         * A compile-time constant, reachable as GetStatisticsDataUsecase.TAG without an instance.
         */
        const val TAG = "GetDataUsecase"
    }
}
