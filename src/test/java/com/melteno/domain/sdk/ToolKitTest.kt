/*
 * Tests ToolKit's statistics reporting under Robolectric. ToolKit is initialized and started with
 * a listener that pushes successes and errors onto blocking queues. The test then records ad views
 * through the statistics core and polls the queues to check which events fire and with what
 * counts. A second test checks that StatisticsData survives a round trip through a bundle.
 */
package com.melteno.domain.sdk

import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.Event
import com.melteno.common.model.event.EventListener
import com.melteno.common.model.statistics.AdLevel
import com.melteno.common.model.statistics.AdType
import com.melteno.common.model.statistics.StatisticsData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolKitTest {

    @Test
    fun recordedAdViewsReportTheConfiguredEventOnce() {
        // Blocking queues let the test thread wait for listener callbacks, which may arrive on
        // another thread.
        val reports = LinkedBlockingQueue<Pair<List<Event>, StatisticsData>>()
        val errors = LinkedBlockingQueue<Throwable>()
        ToolKit.init(RuntimeEnvironment.getApplication(), ToolKitConfig("US", false, false, System.currentTimeMillis()))
        ToolKit.init(RuntimeEnvironment.getApplication(), ToolKitConfig("US", false, false, 0L))
        ToolKit.start(object : EventListener {
            override fun onSuccess(events: List<Event>, statisticsData: StatisticsData) {
                reports.add(events to statisticsData)
            }

            override fun onError(throwable: Throwable) {
                errors.add(throwable)
            }
        })
        val core = ToolKit.getStatisticsCore()
        core.setPlayerLevel(3)
        // Player level is set before any views are recorded.
        repeat(5) { core.recordAdViewed(AdType.INTERSTITIAL, AdLevel.HIGH) }

        // The asset config's "a": [5, 10] item for 5 full-screen views.
        val (events, data) = reports.poll(30, TimeUnit.SECONDS)!!
        assertEquals(listOf("toolkit_ad_views"), events.map { it.name })
        assertEquals(1, events[0].sentCount)
        assertEquals(5, data.adCountNoBanner)
        assertEquals(1, data.timeWindow)

        // Sent once (repeat 1): more views report nothing until the 10 views item.
        repeat(5) { core.recordAdViewed(AdType.REWARDED, AdLevel.LOW) }
        // The 30 second poll fails through !! if no report arrives in time.
        val (moreEvents, moreData) = reports.poll(30, TimeUnit.SECONDS)!!
        assertEquals(listOf("toolkit_ad_views"), moreEvents.map { it.name })
        // Counts add up across calls: the 5 interstitial views plus the 5 rewarded views give 10.
        assertEquals(10, moreData.adCountNoBanner)
        // A one-second wait that returns null shows no third report followed.
        assertNull(reports.poll(1, TimeUnit.SECONDS))
        // Non-blocking here, since any error would already have been queued.
        assertNull(errors.poll())
    }

    @Test
    fun bundleGivesBackRankAndExtraEvents() {
        val data = StatisticsData(
            1, 0.0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0.0,
            averageDayRank = mapOf(1 to 3, 2 to 5), extraEvents = mapOf("level_win" to 2),
        )
        // Equality checks every field, including both maps.
        assertEquals(data, StatisticsData.fromBundle(data.toBundle()))
    }
}
