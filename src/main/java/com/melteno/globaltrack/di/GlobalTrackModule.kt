/*
 * Builds the GlobalTrack Koin modules. The country given to the call is captured for the
 * statistics repository. Singles are created when first resolved and are then shared. The event
 * URL is a factory, so it is built anew on each resolution.
 */
package com.melteno.globaltrack.di

import com.melteno.common.global.model.json.JsonFetcher
import com.melteno.common.global.model.statistics.Country
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiEventRepositoryImpl
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepositoryImpl
import com.melteno.globaltrack.RawTaichiEventStateSaver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * GlobalTrack's graph: [DataStoreModuleDefinition] (the use cases and the DataStore) plus what it
 * resolves: the dispatcher, the scope, the config URL and fetcher, and the repositories.
 */
internal fun globalTrackModules(country: Country?): List<Module> = listOf(
    module(moduleDeclaration = DataStoreModuleDefinition),
    module {
        single<CoroutineDispatcher>(named("IODispatcher")) { Dispatchers.IO }
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the
        // scope. Work runs on the dispatcher resolved under the IODispatcher qualifier.
        single<CoroutineScope> { CoroutineScope(get<CoroutineDispatcher>(named("IODispatcher")) + SupervisorJob()) }
        factory(named("BigcakeEventUrl"), definition = BigcakeEventUrlFactory)
        single { JsonFetcher() }
        // The URL is resolved by its qualifier. It is registered only under that name, so a plain
        // get() would not find it.
        single<TaichiEventRepository> { TaichiEventRepositoryImpl(get(), get(), get(named("BigcakeEventUrl"))) }
        single { RawTaichiEventStateSaver(get(), "GlobalTrack") }
        // country may be null and is passed on as given.
        single<TaichiStatisticsRepository> { TaichiStatisticsRepositoryImpl(get(), get(), country) }
    }
)
