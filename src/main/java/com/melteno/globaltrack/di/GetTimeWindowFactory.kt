/*
 * Koin factory lambda returning a new time window use case per call, with no dependencies or
 * parameters.
 */
package com.melteno.globaltrack.di

import com.melteno.globaltrack.usecase.common.GetTimeWindowUsecase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val GetTimeWindowFactory: Function2<Scope, ParametersHolder, GetTimeWindowUsecase> = { factoryScope, parameters ->
    GetTimeWindowUsecase()
}
