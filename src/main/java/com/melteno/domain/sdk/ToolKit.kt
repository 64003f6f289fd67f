/*
 * Provides the ToolKit singleton. init builds a private Koin container from the config, records an
 * app open and starts a one-minute ticker for play time. start turns every emission of the
 * statistics data into matched-event and repeat-event callbacks, and getStatisticsCore hands out
 * the write side. Both throw IllegalStateException before init. They read country, whose value
 * comes from the first init.
 */
package com.melteno.domain.sdk

import android.app.Application
import com.melteno.common.AppContext
import com.melteno.common.model.config.Setting
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.Event
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import com.melteno.eventusecase.usecase.GetMatchedEventUsecase
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.statistics.di.statisticsModule
import com.melteno.statistics.usecase.reyun.GetStatisticsDataUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * ToolKit: keeps the player's statistics (app opens, login days, play time, ads, revenue, custom
 * events) and reports the configured events they reach. It has its own Koin graph, started once;
 * later calls to [init] do nothing.
 */
object ToolKit {
    private const val MINUTE_MS = 60_000L

    @Volatile
    private var koin: Koin? = null

    /** An unknown country code counts as a country other than CN. */
    private var country: Country = Country.US

    @Synchronized
    fun init(application: Application, config: ToolKitConfig) {
        if (koin != null) return
        Setting.setLogEnabled(config.enableLog)
        country = Country.fromCode(config.countryCode) ?: Country.US
        val koin = koinApplication {
            androidContext(application)
            modules(statisticsModule(config))
        }.koin
        this.koin = koin
        val scope = koin.get<CoroutineScope>()
        val timeStatisticsRepository = koin.get<TimeStatisticsRepository>()
        scope.launch { timeStatisticsRepository.recordAppOpen(System.currentTimeMillis()) }
        // Play time: each minute the app spends in the foreground counts.
        scope.launch {
            // The ticker runs until the container's scope is cancelled.
            while (isActive) {
                // The delay comes first, so nothing counts before a full minute has passed. A
                // minute counts only if the app is not paused when it ends, whatever happened
                // during it.
                delay(MINUTE_MS)
                if (!AppContext.getInstance().isAppDidPause) timeStatisticsRepository.addGameDuration(1)
            }
        }
    }

    /**
     * Reports to [listener], on each change of the statistics, the configured events they newly
     * match and the repeat events they fire (each with the data it reports).
     */
    fun start(listener: EventListener) {
        // Each call launches its own collector, so calling start twice reports every change twice.
        val koin = requireKoin()
        val getMatchedEventUsecase = koin.get<GetMatchedEventUsecase>()
        val getRepeatEventUsecase = koin.get<GetRepeatEventUsecase>()
        koin.get<CoroutineScope>().launch {
            try {
                // Each emission runs both use cases in turn. Matched events go out in one batch
                // with the emission's time window; each repeat event gets its own callback with
                // its own report data.
                koin.get<GetStatisticsDataUsecase>().invoke(country).collect { data ->
                    getMatchedEventUsecase(data)
                        .onSuccess { items -> if (items.isNotEmpty()) listener.onSuccess(items.map { it.toEvent(data.timeWindow) }, data) }
                        .onFailure(listener::onError)
                    // This runs even when the matched step failed, because a failed result only
                    // goes to onError.
                    getRepeatEventUsecase(data)
                        .onSuccess { configs -> configs.forEach { listener.onSuccess(listOf<Event>(it.toEvent()), it.reportData(data)) } }
                        .onFailure(listener::onError)
                }
            } catch (e: Exception) {
                // An exception from collecting, or from a listener callback, ends this collector
                // after onError, so later changes are not reported by it.
                listener.onError(e)
            }
        }
    }

    fun getStatisticsCore(): StatisticsCore {
        val koin = requireKoin()
        // Each call builds a new core; the three koin.get() calls resolve by the constructor's
        // parameter types.
        return StatisticsCore(koin.get(), koin.get(), koin.get(), country)
    }

    private fun requireKoin(): Koin = checkNotNull(koin) { "ToolKit.init must be called first" }
}
