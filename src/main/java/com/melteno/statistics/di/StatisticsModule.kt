/*
 * Builds the Koin module of the statistics part from a ToolKitConfig. Singletons hold the config,
 * the IO dispatcher, a shared coroutine scope, one preferences DataStore and the three
 * repositories that read and write it. Every use case is a factory, so each get() builds a new
 * one, and Koin resolves its constructor arguments by type from these singletons. The module needs
 * an Android context set on the Koin application, because the DataStore file and the event
 * repository are made from it.
 */
package com.melteno.statistics.di

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.data.event.EventRepository
import com.melteno.data.event.EventRepositoryImpl
import com.melteno.data.statistics.repository.GameStatisticsRepository
import com.melteno.data.statistics.repository.GameStatisticsRepositoryImpl
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.data.statistics.repository.TimeStatisticsRepositoryImpl
import com.melteno.eventusecase.matcher.CompleteMatchEventMatcher
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.eventusecase.usecase.SaveEventConfigUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAdClicksNoBannerUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAdCountNoBannerUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAdvancedInterstitialRewardedAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetAnyInterstitialAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetMediumInterstitialRewardedAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetMixedInterstitialAdCountUsecase
import com.melteno.statistics.usecase.reyun.ad.GetRewardAdCountUsecase
import com.melteno.statistics.usecase.reyun.game.GetAppOpenCountUsecase
import com.melteno.statistics.usecase.reyun.game.GetEventsUseCase
import com.melteno.statistics.usecase.reyun.game.GetGameDurationUsecase
import com.melteno.statistics.usecase.reyun.game.GetLoginDaysUsecase
import com.melteno.statistics.usecase.reyun.game.GetPlayerLevelUsecase
import com.melteno.statistics.usecase.reyun.game.GetTimeWindowUsecase
import com.melteno.statistics.usecase.reyun.game.GetVictoryCountUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetAbsoluteRevenueMultiplierUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetDayTopRevenueRankUsecase
import com.melteno.statistics.usecase.reyun.revenue.GetLtvUsecase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier under which the one DataStore is registered and looked up. The store definition and
 * all three repositories must use this same qualifier to share the instance.
 */
private val ToolKitDataStore = named("toolkit_data_store")

/**
 * ToolKit's graph: the statistics, kept in one preferences DataStore, their use cases and the
 * event matching.
 */
internal fun statisticsModule(config: ToolKitConfig): Module = module {
    single { config }
    // Registered only under the IODispatcher name, so it must be asked for with that qualifier; a
    // plain get<CoroutineDispatcher>() finds no definition.
    single<CoroutineDispatcher>(named("IODispatcher")) { Dispatchers.IO }
    // SupervisorJob keeps one failed child coroutine from cancelling the others in this shared
    // scope.
    single<CoroutineScope> { CoroutineScope(get<CoroutineDispatcher>(named("IODispatcher")) + SupervisorJob()) }
    // A single definition, so the process has one DataStore on this file. DataStore allows only
    // one active instance per file, and the three repositories all get this same instance.
    single<DataStore<Preferences>>(ToolKitDataStore) {
        PreferenceDataStoreFactory.create(
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
            scope = CoroutineScope(get<CoroutineDispatcher>(named("IODispatcher")) + SupervisorJob()),
            produceFile = { androidContext().dataStoreFile(fileName = "toolkit_statistics.preferences_pb") }
        )
    }
    // All three repositories write keys into the same store file, so a key name used by two of
    // them would be one shared value.
    single<TimeStatisticsRepository> { TimeStatisticsRepositoryImpl(get(ToolKitDataStore)) }
    single<GameStatisticsRepository> { GameStatisticsRepositoryImpl(get(ToolKitDataStore)) }
    single<EventRepository> { EventRepositoryImpl(androidContext(), get(ToolKitDataStore)) }

    // factoryOf resolves each constructor parameter with get() by type, so these use cases receive
    // the singleton repositories or config defined above.
    factoryOf(::GetTimeWindowUsecase)
    factoryOf(::GetLoginDaysUsecase)
    factoryOf(::GetGameDurationUsecase)
    factoryOf(::GetAppOpenCountUsecase)
    factoryOf(::GetPlayerLevelUsecase)
    factoryOf(::GetVictoryCountUsecase)
    factoryOf(::GetEventsUseCase)
    factoryOf(::GetAdCountNoBannerUsecase)
    factoryOf(::GetAdClicksNoBannerUsecase)
    factoryOf(::GetRewardAdCountUsecase)
    factoryOf(::GetAdvancedInterstitialRewardedAdCountUsecase)
    factoryOf(::GetMediumInterstitialRewardedAdCountUsecase)
    factoryOf(::GetAnyInterstitialAdCountUsecase)
    factoryOf(::GetMixedInterstitialAdCountUsecase)
    factoryOf(::GetDayTopRevenueRankUsecase)
    factoryOf(::GetAbsoluteRevenueMultiplierUsecase)
    factoryOf(::GetLtvUsecase)
    // These two take definition objects rather than constructor references, so those definitions
    // decide how their arguments are resolved.
    factory(definition = GetStatisticsDataUsecaseFactory)
    factory(definition = UpdateRevenueUsecaseFactory)

    // The matcher is one shared instance, while the use cases that take it are built anew on each
    // request.
    single { CompleteMatchEventMatcher() }
    factoryOf(::SaveEventConfigUsecase)
    // Written out by hand because the second argument is the dispatcher, which is only registered
    // under its name; factoryOf would look it up without the qualifier.
    factory { GetMatchedEventUsecase(get(), get(named("IODispatcher")), get(), get()) }
    factoryOf(::GetRepeatEventUsecase)
}
