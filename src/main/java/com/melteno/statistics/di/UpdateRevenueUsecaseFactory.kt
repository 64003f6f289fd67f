/*
 * Builds an UpdateRevenueUsecase for Koin from six dependencies resolved from the calling Scope on
 * each invocation: the game and time statistics repositories, the login-days and time-window use
 * cases, the dispatcher named IODispatcher and a coroutine scope.
 */
package com.melteno.statistics.di

import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase
import com.melteno.statistics.usecase.reyun.revenue.UpdateRevenueUsecase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * UpdateRevenueUsecase的工厂
 */
internal object UpdateRevenueUsecaseFactory : Function2<Scope, ParametersHolder, UpdateRevenueUsecase> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): UpdateRevenueUsecase {
        val gameRepository = scope.get<GameStatisticsRepository>()
        val getLoginDaysUsecase = scope.get<GetLoginDaysUsecase>()
        val getTimeWindowUsecase = scope.get<GetTimeWindowUsecase>()
        val timeStatisticsRepository = scope.get<TimeStatisticsRepository>()
        // Only the dispatcher lookup is qualified. It must be registered under the name
        // IODispatcher, and an unnamed CoroutineDispatcher definition will not satisfy this
        // lookup.
        val dispatcher = scope.get<CoroutineDispatcher>(named("IODispatcher"))
        // Resolved by type with no qualifier, so whichever CoroutineScope definition is visible
        // from this scope is the one handed to the use case.
        val coroutineScope = scope.get<CoroutineScope>()
        return UpdateRevenueUsecase(
            gameRepository,
            getLoginDaysUsecase,
            getTimeWindowUsecase,
            timeStatisticsRepository,
            dispatcher,
            coroutineScope,
        )
    }
}
