/*
 * Koin factory lambda that wraps the named taichi_event_data_store DataStore in a new
 * TaichiDataSourceImp on each call.
 */
package com.melteno.globaltrack.di

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.melteno.data.taichi.datastore.TaichiDataSource
import com.melteno.data.taichi.datastore.TaichiDataSourceImp
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The qualifier must match the name the DataStore was registered under, or resolution fails for
 * lack of a definition.
 */
internal val TaichiDataSourceFactory: Function2<Scope, ParametersHolder, TaichiDataSource> = { factoryScope, parameters ->
    TaichiDataSourceImp(
        dataStore = factoryScope.get<DataStore<Preferences>>(qualifier = named("taichi_event_data_store"))
    )
}
