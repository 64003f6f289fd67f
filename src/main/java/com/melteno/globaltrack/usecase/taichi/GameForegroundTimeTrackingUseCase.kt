/*
 * Counts how long the app stays in the foreground and reports each full minute to the statistics
 * repository. invoke registers app lifecycle callbacks and applies the current pause state, and
 * every later pause or resume goes through updateTrackingState. That method stores the wanted
 * state in a volatile flag, then either cancels the tick loop at once or launches
 * startTrackingTime on the IO dispatcher. startTrackingTime rechecks the flag under trackingLock,
 * cancels any earlier loop and starts a fresh one that adds ten seconds to timestamp every ten
 * seconds. timestamp is never reset, so time carries over from one foreground stay to the next.
 */
package com.melteno.globaltrack.usecase.taichi

import android.app.Activity
import android.app.Application
import android.content.Context

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 记录游戏在前台的时长
 */
class GameForegroundTimeTrackingUseCase (
    private val ioDispatcher: CoroutineDispatcher,
    private val coroutineScope: CoroutineScope,
    private val taichiStatisticsRepository: TaichiStatisticsRepository
) {
    /**
     * Holds the tick loop's own scope so it can be cancelled apart from coroutineScope; null while
     * not tracking.
     */
    private var scope: CoroutineScope? = null
    /**
     * Written on the caller's thread but read under the lock on the IO dispatcher, so a resume
     * quickly followed by a pause makes the late start see false and stop.
     */
    @Volatile
    private var shouldTrackInForeground: Boolean = false
    private val trackingLock = Any()
    /**
     * Accumulated foreground milliseconds, growing in 10000 ms steps.
     */
    var timestamp: Long = 0L

    operator fun invoke(application: Application) {
        AppContext.getInstance().registerAppLifecycleCallbacks(object : AppContext.AppLifecycleCallbacks {
            override fun onAppDidPause(p0: Context) {
                DGLog.d(TAG, "app on background")
                updateTrackingState(false)
            }

            override fun onAppDidResume(p0: Context) {
                DGLog.d(TAG, "app on foreground")
                updateTrackingState(true)
            }

            override fun onGameDidCreate(p0: Activity) {}

            override fun onGameDidDestroy(p0: Activity) {}

            override fun onGameDidPause(p0: Activity) {}

            override fun onGameDidResume(p0: Activity) {}
        })

        // Sets the starting state from the current pause flag instead of waiting for the next
        // callback.
        val appDidPause = AppContext.getInstance().isAppDidPause()
        val isAppForeground = appDidPause.not()
        if (appDidPause.not()) {
            // on foreground
            DGLog.d(TAG, "app on foreground")
        } else {
            // on background
            DGLog.d(TAG, "app on background")
        }
        updateTrackingState(isAppForeground)
    }

    internal fun updateTrackingState(isForeground: Boolean) {
        shouldTrackInForeground = isForeground
        if (isForeground.not()) {
            stopTrackingTime()
            return
        }

        // Starting is deferred to the IO dispatcher, while stopping above runs synchronously on
        // the caller's thread.
        coroutineScope.launch(ioDispatcher) {
            startTrackingTime()
        }
    }

    fun startTrackingTime() {
        synchronized(trackingLock) {
            if (shouldTrackInForeground.not()) {
                stopTrackingTimeLocked()
                return
            }

            // Cancels any earlier loop first, so repeated resumes never leave two loops adding to
            // timestamp.
            stopTrackingTimeLocked()
            scope = CoroutineScope(ioDispatcher)
            scope?.launch(ioDispatcher) {
                if (isActive.not()) return@launch
                // The first tick comes only after a full ten seconds, so a foreground stay under
                // ten seconds adds nothing.
                delay(DURATION_SECOND)
                do {
                    timestamp += DURATION_SECOND
                    // report once per full minute
                    if (timestamp % 60000 == 0L) {
                        taichiStatisticsRepository.updateTime(1)
                    }
                    if (isActive.not()) break
                    delay(DURATION_SECOND)
                } while (true)
            }
        }
    }

    fun stopTrackingTime() {
        synchronized(trackingLock) {
            stopTrackingTimeLocked()
        }
    }

    private fun stopTrackingTimeLocked() {
        scope?.cancel()
        scope = null
    }

    companion object {
        const val DURATION_SECOND = 10 * 1000L

        const val TAG = "GlobalTrack"
    }
}
