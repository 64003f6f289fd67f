/*
 * Creates the taichi preferences DataStore from a Koin scope, wiring the empty-preferences
 * corruption fallback, an IO-dispatcher coroutine scope and the lazily resolved file.
 */
package com.melteno.globaltrack.di

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Register this only as a single: every call makes a new DataStore over the same file, and two
 * live at once in one process makes DataStore throw. SupervisorJob keeps one failed child from
 * cancelling the store's scope.
 */
internal val PreferenceDataStoreDefinition: Function2<Scope, ParametersHolder, DataStore<Preferences>> = { singleScope: Scope, parameters: ParametersHolder ->
    PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler(
            produceNewData = EmptyPreferencesOnCorruption
        ),
        scope = CoroutineScope(
            singleScope.get<CoroutineDispatcher>(qualifier = named("IODispatcher")) + SupervisorJob()
        ),
        produceFile = DataStoreFileProvider(singleScope = singleScope)
    )
}
