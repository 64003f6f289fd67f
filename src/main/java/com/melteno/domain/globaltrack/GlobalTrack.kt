/*
 * Holds the GlobalTrack singleton. init builds a private Koin container and wires three use cases:
 * a collector that forwards each list of report items to the registered listener, the config load
 * for the app's package, and optional foreground time tracking. The listener can be set before or
 * after init; items that arrive while none is set are dropped by the null-safe call. getTaichiCore
 * requires init to have run.
 */
package com.melteno.domain.globaltrack

import android.app.Application
import android.util.Log
import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.common.global.model.statistics.Country
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import com.melteno.globaltrack.BuildConfig
import com.melteno.globaltrack.di.globalTrackModules
import com.melteno.globaltrack.usecase.taichi.GameForegroundTimeTrackingUseCase
import com.melteno.globaltrack.usecase.taichi.GetTaichiRevenueUpdatedUsecase
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * GlobalTrack: loads the Taichi event config, counts the player's ad revenue and foreground time
 * against it, and hands the crossed events to the Taichi listener. It has its own Koin graph, started
 * once; later calls to [init] do nothing.
 */
object GlobalTrack {
    private const val TAG = "GlobalTrack"

    @Volatile
    private var koin: Koin? = null

    @Volatile
    private var taichiEventListener: TaichiEventListener? = null

    /** The app's activation time given to [init]; the time window counts from it. */
    @Volatile
    var activateTime: Long = 0L
        private set

    @Synchronized
    fun init(application: Application, config: GlobalTrackConfig, activateTime: Long) {
        // The check runs under @Synchronized, so two racing calls build one container, and the
        // config and time of the first call win.
        if (koin != null) return
        this.activateTime = activateTime
        val koin = koinApplication {
            androidContext(application)
            // The country code is passed without a fallback, so an unknown code reaches the
            // modules as whatever Country.fromCode returns for it.
            modules(globalTrackModules(Country.fromCode(config.countryCode)))
        }.koin
        this.koin = koin
        if (config.isDebug) Log.d(TAG, "init: country=${config.countryCode}, activateTime=$activateTime")

        koin.get<CoroutineScope>().launch {
            koin.get<GetTaichiRevenueUpdatedUsecase>().invoke().collect { items ->
                try {
                    // An exception from onSuccess goes to onError and collection continues; an
                    // exception thrown by onError itself is not caught here.
                    taichiEventListener?.onSuccess(items)
                } catch (e: Exception) {
                    taichiEventListener?.onError(e)
                }
            }
        }
        koin.get<LoadTaichiEventConfigUsecase>().invoke(application.packageName)
        if (config.trackForegroundTime) koin.get<GameForegroundTimeTrackingUseCase>().invoke(application)
    }

    fun getVersion(): String = BuildConfig.GLOBAL_VERSION_NAME

    fun setTaichiEventListener(listener: TaichiEventListener?) {
        taichiEventListener = listener
    }

    fun getTaichiCore(): TaichiCore {
        // Throws IllegalStateException before init. Each call builds a new TaichiCore from the
        // container's scope and use case.
        val koin = checkNotNull(koin) { "GlobalTrack.init must be called first" }
        return TaichiCore(koin.get(), koin.get())
    }
}
