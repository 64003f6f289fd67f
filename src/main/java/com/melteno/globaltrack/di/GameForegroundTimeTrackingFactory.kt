/*
 * Koin factory lambda that builds the foreground time tracking use case from three dependencies
 * taken from the resolving scope; the parameters holder is ignored.
 */
package com.melteno.globaltrack.di

import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Mirrors the inline definition in DataStoreModuleDefinition; a failed lookup for any of the three
 * dependencies is thrown from this call.
 */
internal val GameForegroundTimeTrackingFactory: Function2<Scope, ParametersHolder, GameForegroundTimeTrackingUseCase> = { factoryScope, parameters ->
    GameForegroundTimeTrackingUseCase(
        ioDispatcher = factoryScope.get(qualifier = named("IODispatcher")),
        coroutineScope = factoryScope.get<CoroutineScope>(),
        taichiStatisticsRepository = factoryScope.get<TaichiStatisticsRepository>()
    )
}
