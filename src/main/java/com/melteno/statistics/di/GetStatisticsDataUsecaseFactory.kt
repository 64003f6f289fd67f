/*
 * Builds a GetStatisticsDataUsecase for Koin. The object has the shape of a Koin definition
 * lambda: it receives the resolving Scope and the call parameters and returns the constructed
 * instance. Each invocation looks up seventeen use cases and the time statistics repository from
 * that scope. It then passes them to the constructor in one fixed positional order, so every
 * dependency must already have a definition reachable from the scope.
 */
package com.melteno.statistics.di

import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.GetStatisticsDataUsecase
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

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GetStatisticsDataUsecase 的工厂
 */
internal object GetStatisticsDataUsecaseFactory : Function2<Scope, ParametersHolder, GetStatisticsDataUsecase> {
    /**
     * Runs whenever Koin needs a new GetStatisticsDataUsecase; whether that happens once or on
     * every request is decided by the definition that registers this factory, not by the code
     * here.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): GetStatisticsDataUsecase {
        // Each scope.get resolves by type alone, with no qualifier. If a type has no definition in
        // this scope or its parents, Koin throws and no use case is built. Whether the returned
        // instances are shared with other consumers follows from how each type is itself declared
        // (single or factory).
        val getTimeWindowUsecase = scope.get<GetTimeWindowUsecase>()
        val getGameDurationUsecase = scope.get<GetGameDurationUsecase>()
        val getLtvUsecase = scope.get<GetLtvUsecase>()
        val getAppOpenCountUsecase = scope.get<GetAppOpenCountUsecase>()
        val getPlayerLevelUsecase = scope.get<GetPlayerLevelUsecase>()
        val getAdCountNoBannerUsecase = scope.get<GetAdCountNoBannerUsecase>()
        val getAdClicksNoBannerUsecase = scope.get<GetAdClicksNoBannerUsecase>()
        val getVictoryCountUsecase = scope.get<GetVictoryCountUsecase>()
        val getRewardAdCountUsecase = scope.get<GetRewardAdCountUsecase>()
        val getLoginDaysUsecase = scope.get<GetLoginDaysUsecase>()
        val getAdvancedInterstitialRewardedAdCountUsecase = scope.get<GetAdvancedInterstitialRewardedAdCountUsecase>()
        val getAnyInterstitialAdCountUsecase = scope.get<GetAnyInterstitialAdCountUsecase>()
        val getMixedInterstitialAdCountUsecase = scope.get<GetMixedInterstitialAdCountUsecase>()
        val getMediumInterstitialRewardedAdCountUsecase = scope.get<GetMediumInterstitialRewardedAdCountUsecase>()
        val getDayTopRevenueRankUsecase = scope.get<GetDayTopRevenueRankUsecase>()
        val getAbsoluteRevenueMultiplierUsecase = scope.get<GetAbsoluteRevenueMultiplierUsecase>()
        val getEventsUseCase = scope.get<GetEventsUseCase>()
        val timeStatisticsRepository = scope.get<TimeStatisticsRepository>()

        // Arguments are positional, so their order here must follow the constructor's parameter
        // list. If two parameters ever shared a type, a swap would still compile and silently wire
        // the wrong instance.
        return GetStatisticsDataUsecase(
            getTimeWindowUsecase,
            getGameDurationUsecase,
            getLtvUsecase,
            getAppOpenCountUsecase,
            getPlayerLevelUsecase,
            getAdCountNoBannerUsecase,
            getAdClicksNoBannerUsecase,
            getVictoryCountUsecase,
            getRewardAdCountUsecase,
            getLoginDaysUsecase,
            getAdvancedInterstitialRewardedAdCountUsecase,
            getAnyInterstitialAdCountUsecase,
            getMixedInterstitialAdCountUsecase,
            getMediumInterstitialRewardedAdCountUsecase,
            getDayTopRevenueRankUsecase,
            getAbsoluteRevenueMultiplierUsecase,
            getEventsUseCase,
            timeStatisticsRepository,
        )
    }
}
