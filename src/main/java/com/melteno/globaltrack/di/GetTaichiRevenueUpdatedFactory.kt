/*
 * Koin factory lambda that builds the revenue-updated use case around the
 * TaichiStatisticsRepository held by the scope; passed parameters go unused.
 */
package com.melteno.globaltrack.di

import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.globaltrack.usecase.taichi.GetTaichiRevenueUpdatedUsecase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val GetTaichiRevenueUpdatedFactory: Function2<Scope, ParametersHolder, GetTaichiRevenueUpdatedUsecase> = { factoryScope, parameters ->
    GetTaichiRevenueUpdatedUsecase(
        repository = factoryScope.get<TaichiStatisticsRepository>()
    )
}
