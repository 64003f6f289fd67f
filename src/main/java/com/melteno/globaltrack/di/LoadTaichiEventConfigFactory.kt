/*
 * Koin factory lambda that builds the event config loading use case from the scope's
 * TaichiEventRepository and unqualified CoroutineScope.
 */
package com.melteno.globaltrack.di

import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each call makes a fresh use case, but both dependencies come from whatever definitions the scope
 * holds.
 */
internal val LoadTaichiEventConfigFactory: Function2<Scope, ParametersHolder, LoadTaichiEventConfigUsecase> = { factoryScope, parameters ->
    LoadTaichiEventConfigUsecase(
        taichiEventRepository = factoryScope.get<TaichiEventRepository>(),
        coroutineScope = factoryScope.get<CoroutineScope>()
    )
}
