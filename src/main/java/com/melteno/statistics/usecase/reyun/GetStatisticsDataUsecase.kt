package com.melteno.statistics.usecase.reyun

import com.melteno.common.model.statistics.Country
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.common.model.statistics.StatisticsEventData
import com.melteno.common.model.statistics.StatisticsGameData
import com.melteno.common.model.statistics.StatisticsOtherData
import com.melteno.common.model.statistics.StatisticsVariableData
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.data.statistics.room.StatisticsDataRoom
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * Merges thirteen flows into one StatisticsData. combine emits nothing until every flow has
 * produced a value, and then rebuilds the whole result each time any one of them emits.
 */
class GetStatisticsDataUsecase(
    private val getTimeWindowUsecase: GetTimeWindowUsecase,
    private val getGameDurationUsecase: GetGameDurationUsecase,
    private val getLTVUsecase: GetLtvUsecase,
    private val getAppOpenCountUsecase: GetAppOpenCountUsecase,
    private val getPlayerLevelUsecase: GetPlayerLevelUsecase,
    private val getAdCountNoBannerUsecase: GetAdCountNoBannerUsecase,
    private val getAdClicksNoBannerUsecase: GetAdClicksNoBannerUsecase,
    private val getVictoryCountUsecase: GetVictoryCountUsecase,
    private val getRewardAdCountUsecase: GetRewardAdCountUsecase,
    private val getLoginDaysUsecase: GetLoginDaysUsecase,
    private val getAdvancedInterstitialRewardedAdCountUseCase: GetAdvancedInterstitialRewardedAdCountUsecase,
    private val getAnyInterstitialCountUsecase: GetAnyInterstitialAdCountUsecase,
    private val getMixedInterstitialAdCountUsecase: GetMixedInterstitialAdCountUsecase,
    private val getIntermediateInterstitialRewardedAdCountUsesCase: GetMediumInterstitialRewardedAdCountUsecase,
    private val getDayTopRevenueRankUsecase: GetDayTopRevenueRankUsecase,
    private val getAbsoluteRevenueMultiplierUsecase: GetAbsoluteRevenueMultiplierUsecase,
    private val getEventsUseCase: GetEventsUseCase,
    private val timeStatisticsRepository: TimeStatisticsRepository
) {
    // flows: 0 duration, 1 ltv, 2 app opens, 3 level, 4 ad count, 5 ad clicks, 6 victories,
    // 7 rewarded, 8 advanced, 9 any interstitial, 10 mixed, 11 intermediate, 12 events
    fun invoke(country: Country): Flow<StatisticsData> = combine(
        getGameDurationUsecase(), getLTVUsecase(), getAppOpenCountUsecase(),
        getPlayerLevelUsecase(), getAdCountNoBannerUsecase(), getAdClicksNoBannerUsecase(),
        getVictoryCountUsecase(), getRewardAdCountUsecase(),
        getAdvancedInterstitialRewardedAdCountUseCase(), getAnyInterstitialCountUsecase(),
        getMixedInterstitialAdCountUsecase(), getIntermediateInterstitialRewardedAdCountUsesCase(),
        getEventsUseCase()
    ) { flows ->
        withContext(Dispatchers.Default) {
            // Plain let, not ?.let, so this block always runs and otherIncomeValue is never null.
            // When the LTV flow emits null, only the LTV-derived fields are null. Login days,
            // revenue rank, multiplier and welfare are re-read on every emission, on
            // Dispatchers.Default.
            val otherIncomeValue = (flows[1] as StatisticsOtherData?).let {
                val loginDays = getLoginDaysUsecase()
                val ltvStatisticsData = flows[1] as StatisticsOtherData?
                val dayTopRevenueRank = getDayTopRevenueRankUsecase(country)
                val absoluteRevenueMultiplier = getAbsoluteRevenueMultiplierUsecase(country)
                // A welfare value that was never stored comes back as the 0L default.
                val welfare = timeStatisticsRepository.getVariable(StatisticsDataRoom.WELFARE, 0L)
                StatisticsOtherData(
                    days = it?.days,
                    timeData = ltvStatisticsData?.timeData,
                    income = ltvStatisticsData?.income,
                    funnel = ltvStatisticsData?.funnel,
                    dayTopRevenueRank = dayTopRevenueRank,
                    welfare = welfare,
                    absoluteRevenueMultiplier = absoluteRevenueMultiplier,
                    revenueData = ltvStatisticsData?.revenueData,
                    loginDays = loginDays,
                    appOpenCount = flows[2]
                )
            }

            // The unsafe cast throws if the duration flow emits null or another type. The outer
            // nullable cast only widens the type, so timeValue is never null here.
            val timeValue = flows[0].run {
                this as StatisticsGameData
                StatisticsGameData(days, day, timeWindowValue, forcedOpeningFrequency)
            } as StatisticsGameData?
            val openValue = timeValue?.let {
                StatisticsGameData(
                    days = it.days,
                    day = it.day,
                    forcedOpeningFrequency = it.forcedOpeningFrequency,
                    timeWindowValue = getTimeWindowUsecase()
                )
            }
            // Always runs because otherIncomeValue is non-null. loginDays, days and income must be
            // non-null here, or these casts throw.
            val openAndWinValue = otherIncomeValue?.let {
                val loginDays = otherIncomeValue.loginDays as Long
                StatisticsOtherData(
                    days = it.days as LongArray,
                    timeData = it.timeData,
                    income = it.income as DoubleArray,
                    funnel = it.funnel,
                    dayTopRevenueRank = it.dayTopRevenueRank,
                    absoluteRevenueMultiplier = it.absoluteRevenueMultiplier,
                    revenueData = it.revenueData,
                    welfare = it.welfare,
                    appOpenCount = it.appOpenCount,
                    loginDays = loginDays
                )
            }
            // playerLevel and victoryCount are cast to non-null Int, so a null from flow 3 or 6
            // throws. timeWindowValue comes from openValue, not from the duration data.
            val playerValue = openAndWinValue?.let {
                StatisticsGameData(
                    days = it.days as LongArray,
                    day = it.dayTopRevenueRank,
                    timeWindowValue = openValue?.timeWindowValue,
                    forcedOpeningFrequency = it.absoluteRevenueMultiplier,
                    appOpenCount = it.appOpenCount,
                    loginDays = it.loginDays,
                    playerLevel = flows[3] as Int,
                    victoryCount = flows[6] as Int
                )
            }
            // Always builds a value. When flow 4 emits null, every count is null except
            // rewardedAdCount, which is read from flow 7 and must be a non-null Int.
            val variableValue = (flows[4] as StatisticsVariableData?).let {
                StatisticsVariableData(
                    highInterstitialAdCount = it?.highInterstitialAdCount,
                    mediumInterstitialAdCount = it?.mediumInterstitialAdCount,
                    seniorInterstitialAdCount = it?.seniorInterstitialAdCount,
                    mediumInterstitialAdCount1 = it?.mediumInterstitialAdCount1,
                    bannerAdCount = it?.bannerAdCount,
                    bannerAdClickCount = it?.bannerAdClickCount,
                    rewardedAdCount = flows[7] as Int
                )
            }
            // Non-null cast. A null from the events flow throws instead of yielding an empty
            // eventData.
            val eventData = flows[12] as StatisticsEventData
            StatisticsData(
                playerData = playerValue,
                otherData = openAndWinValue,
                variablesData = variableValue,
                eventData = eventData
            )
        }
    }

    companion object {
        const val TAG = "GetDataUsecase"
    }
}
