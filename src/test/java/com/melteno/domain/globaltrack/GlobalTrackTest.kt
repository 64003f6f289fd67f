/*
 * Runs GlobalTrack against StandInServerProcess. Init fetches the event config, a listener
 * collects reports and errors in blocking queues, and revenue fed to the Taichi core must yield
 * each crossed event once. The test ends by checking that no further report or error arrived and
 * that the config request was logged with status 200.
 */
package com.melteno.domain.globaltrack

import com.melteno.common.global.model.config.GlobalTrackConfig
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.domain.globaltrack.listener.TaichiEventListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerProcess

@RunWith(RobolectricTestRunner::class)
class GlobalTrackTest {

    @Test
    fun servedConfigTurnsRevenueIntoEachCrossedEventOnce() {
        StandInServerProcess.start()
        // The queues carry results from whatever thread calls the listener; poll with a timeout
        // waits for them.
        val reports = LinkedBlockingQueue<List<TaichiEventItem>>()
        val errors = LinkedBlockingQueue<Throwable>()
        // Init runs twice before the listener is set, once with the current time and once with
        // zero. The asserts below still expect one report per crossing.
        GlobalTrack.init(RuntimeEnvironment.getApplication(), GlobalTrackConfig("jp", false, true), System.currentTimeMillis())
        GlobalTrack.init(RuntimeEnvironment.getApplication(), GlobalTrackConfig("jp", false, true), 0L)
        GlobalTrack.setTaichiEventListener(object : TaichiEventListener {
            override fun onSuccess(list: List<TaichiEventItem>) {
                reports.add(list)
            }

            override fun onError(e: Throwable) {
                errors.add(e)
            }
        })

        // 0.03 + 0.03 crosses only the 0.05 base; the US-only and version 3 items never count.
        GlobalTrack.getTaichiCore().updateRevenue(0.03)
        GlobalTrack.getTaichiCore().updateRevenue(0.03)
        val first = reports.poll(30, TimeUnit.SECONDS)!!
        assertEquals(listOf("taichi_revenue_05"), first.map { it.event_name })
        // The reported value is the accumulated 0.06, not the 0.05 base.
        assertEquals(0.06, first[0].value, 1e-9)
        assertEquals(listOf("firebase"), first[0].platform)

        // The 0.05 item starts again from 0; the split item (0.06 + 0.28 = 0.34) is split in 0.1 parts; the split item
        // without base reports nothing and costs the others nothing.
        GlobalTrack.getTaichiCore().updateRevenue(0.28)
        val second = reports.poll(30, TimeUnit.SECONDS)!!
        assertEquals(listOf("taichi_revenue_05", "taichi_revenue_split", "taichi_revenue_split", "taichi_revenue_split"), second.map { it.event_name })
        // Each split part carries 0.1, so three fit in 0.34 and the remaining 0.04 is not reported
        // in this batch.
        assertEquals(listOf(0.28, 0.1, 0.1, 0.1), second.map { it.value })
        // A one-second empty poll shows the three revenue updates caused exactly two reports.
        assertNull(reports.poll(1, TimeUnit.SECONDS))
        assertNull(errors.poll())
        assertTrue(StandInServerProcess.log().contains(
            "GET https://res.cdn-host.example/platform/event/google/solitaire.spider.card.free.mania.v4.json -> 200"))
    }
}
