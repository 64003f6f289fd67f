/*
 * This test simulates a process restart for Taichi tracking. A first Koin graph loads the event
 * config from StandInServerProcess and records revenue and play time into a datastore under a
 * temporary files directory. That datastore folder is then copied under a second directory, and a
 * new graph is built on it. The new graph should reuse the cached config and the stored totals.
 * Reports are observed by starting a collection of getUpdatedEventItems before the update that
 * should produce them.
 */
package com.melteno.globaltrack

import android.content.Context
import android.content.ContextWrapper
import com.melteno.common.global.model.statistics.Country
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import com.melteno.data.taichi.datastore.repository.TaichiStatisticsRepository
import com.melteno.globaltrack.di.globalTrackModules
import com.melteno.globaltrack.usecase.taichi.LoadTaichiEventConfigUsecase
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerProcess

@RunWith(RobolectricTestRunner::class)
class TaichiConfigRestartTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The package name serves as the config id passed to the use case and as part of the requested
     * file name.
     */
    private val packageName = RuntimeEnvironment.getApplication().packageName

    /**
     * The application context returns the wrapper itself, so all files stay under the given
     * directory.
     */
    private fun appFiles(dir: File): Context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getFilesDir() = dir
        override fun getApplicationContext() = this
    }

    private fun graph(context: Context): Koin = koinApplication {
        androidContext(context)
        // JP is the player's country, which is why the "us" revenue event below never counts.
        modules(globalTrackModules(Country.JP))
    }.koin

    /**
     * This counts the server log lines that requested this package's config file. Comparing the
     * count before and after shows whether the second run fetched the config again.
     */
    private fun configRequests() = StandInServerProcess.log().lines().count { it.contains("$packageName.v4.json") }

    @Test
    fun configAndRuntimeStateSurviveARestart() = runBlocking {
        StandInServerProcess.start()
        val firstRun = folder.newFolder("first")
        val first = graph(appFiles(firstRun))
        first.get<LoadTaichiEventConfigUsecase>().invoke(packageName)
        first.get<TaichiStatisticsRepository>().updateRevenue(0.03)
        first.get<TaichiStatisticsRepository>().updateTime(20)
        // Requests made by the first run, kept so the second run can be compared against them.
        val requests = configRequests()

        // A new process: the same stored file, a new graph.
        val secondRun = folder.newFolder("second")
        // Only the datastore directory is carried over; nothing else from the first run.
        File(firstRun, "datastore").copyRecursively(File(secondRun, "datastore"))
        val second = graph(appFiles(secondRun))
        second.get<LoadTaichiEventConfigUsecase>().invoke(packageName)
        val statistics = second.get<TaichiStatisticsRepository>()

        // UNDISPATCHED starts the collection immediately, so it is already subscribed when
        // updateRevenue runs and first() sees the item that call produces.
        val revenueReport = async(start = CoroutineStart.UNDISPATCHED) { statistics.getUpdatedEventItems().first() }
        statistics.updateRevenue(0.03)
        // The stored 0.03 plus the new 0.03 gives 0.06, which the report carries. The timeout
        // turns a missing emission into a failure instead of a hang.
        assertEquals(listOf("taichi_revenue_05" to 0.06), withTimeout(30_000) { revenueReport.await() }.map { it.event_name to it.value })

        // 20 stored minutes + 10 reach the 30 minutes of the single time report, which then stays reported.
        val timeReport = async(start = CoroutineStart.UNDISPATCHED) { statistics.getUpdatedEventItems().first() }
        statistics.updateTime(10)
        assertEquals(listOf("taichi_play_30min"), withTimeout(30_000) { timeReport.await() }.map { it.event_name })
        // More time after the report; the flag checked below should stay set.
        statistics.updateTime(30)
        val stored = second.get<TaichiEventRepository>().getTaichiEventList().first()!!
        assertTrue(stored.findByEventName("taichi_play_30min")!!.timeReported)
        // After being reported, the event's stored revenue is expected back at zero.
        assertEquals(0.0, stored.findByEventName("taichi_revenue_05")!!.revenue, 0.0)
        // Not the player's country: its revenue was never counted.
        assertEquals(0.0, stored.findByEventName("taichi_revenue_us")!!.revenue, 0.0)
        // The cached config at feature version 2 was used without fetching it again.
        assertEquals(requests, configRequests())
    }
}
