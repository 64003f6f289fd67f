/*
 * Koin module body that registers the taichi use cases, the shared preferences DataStore, and the
 * data source that reads that store. Use cases and the data source are factories, so each get()
 * builds a new instance. The DataStore is a single instance under the name
 * taichi_event_data_store. Repositories, the unqualified CoroutineScope and the
 * IODispatcher-qualified dispatcher are resolved from other definitions. They must therefore be in
 * the graph by the time any of these is requested.
 */
package com.melteno.globaltrack.di

import com.melteno.globaltrack.usecase.common.GetTimeWindowUsecase
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import com.melteno.globaltrack.usecase.taichi.GetTaichiRevenueUpdatedUsecase
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import com.melteno.globaltrack.usecase.taichi.UpdateTaichiRevenueUsecase
import com.melteno.data.taichi.datastore.TaichiDataSource
import com.melteno.data.taichi.datastore.TaichiDataSourceImp
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.Unit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.core.qualifier.named

val DataStoreModuleDefinition: Module.() -> Unit = {

    factory<UpdateTaichiRevenueUsecase> {
        UpdateTaichiRevenueUsecase(
            repository = get()
        )
    }

    factory<GameForegroundTimeTrackingUseCase> {
        // The dispatcher is resolved by the IODispatcher qualifier, while the plain get() for the
        // scope needs an unqualified CoroutineScope definition.
        GameForegroundTimeTrackingUseCase(
            ioDispatcher = get(named("IODispatcher")),
            coroutineScope = get(),
            taichiStatisticsRepository = get()
        )
    }

    factory<GetTaichiRevenueUpdatedUsecase> {
        GetTaichiRevenueUpdatedUsecase(
            repository = get()
        )
    }

    factory<GetTimeWindowUsecase> {
        GetTimeWindowUsecase()
    }

    factory<LoadTaichiEventConfigUsecase> {
        LoadTaichiEventConfigUsecase(
            taichiEventRepository = get(),
            coroutineScope = get()
        )
    }

    //google 的 datastore
    single<DataStore<Preferences>>(named("taichi_event_data_store")) {
        // Kept single because a second live DataStore over the same file in one process makes
        // DataStore throw. SupervisorJob stops one failed child from cancelling the store's scope.
        PreferenceDataStoreFactory.create(
            corruptionHandler = ReplaceFileCorruptionHandler(
                produceNewData = EmptyPreferencesOnCorruption
            ),
            scope = CoroutineScope(get<CoroutineDispatcher>(named("IODispatcher")) + SupervisorJob()),
            produceFile = DataStoreFileProvider(singleScope = this)
        )
    }

    factory<TaichiDataSource> {
        // The name must match the single above, or Koin finds no DataStore<Preferences> to inject.
        TaichiDataSourceImp(
            dataStore = get(named("taichi_event_data_store"))
        )
    }
}
