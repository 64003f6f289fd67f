/*
 * Supplies a fixed event base URL string to Koin, ignoring the resolving scope and any parameters
 * passed in.
 */
package com.melteno.globaltrack.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val BigcakeEventUrlFactory: Function2<Scope, ParametersHolder, String> = { factoryScope, parameters ->
    "https://res.cdn-host.example/platform/event/google/"
}
