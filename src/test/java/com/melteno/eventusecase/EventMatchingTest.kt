/*
 * These tests cover two event paths. In the first, a dynamic config is parsed by Gson, filtered
 * and expanded into one EventConfigItem per threshold, then indexed by CompleteMatchEventMatcher
 * and matched against StatisticsData. In the second, GetRepeatEventUsecase comes from a Koin graph
 * built over statisticsModule and fires each time play time reaches a new multiple of ten. The
 * data helper lets each case vary only the fields it tests. The graph helper gives every test its
 * own files directory, so stored state never passes between tests.
 */
package com.melteno.eventusecase

import android.content.ContextWrapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.event.DynamicEventConfigItem
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.statistics.StatisticsData
import com.melteno.data.event.EventRepository
import com.melteno.eventusecase.matcher.CompleteMatchEventMatcher
import com.melteno.eventusecase.usecase.GetRepeatEventUsecase
import com.melteno.statistics.di.statisticsModule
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

@RunWith(RobolectricTestRunner::class)
class EventMatchingTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Only the named parameters vary; the other positional values stay fixed, so each case differs
     * only in what it names.
     */
    private fun data(
        timeWindow: Int = 1, ltv: Double = 0.0, gameDuration: Int = 0, adCount: Int = 0,
        ltvByDay: Map<Int, Double> = emptyMap(), extraEvents: Map<String, Int> = emptyMap(),
    ) = StatisticsData(
        timeWindow, ltv, gameDuration, 0, adCount, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0.0,
        ltvByDay = ltvByDay, extraEvents = extraEvents,
    )

    private fun graph(): Koin {
        val dir = folder.newFolder()
        // The wrapper returns a fresh temporary files directory. Its application context is
        // itself, so code that asks for the application context still writes into that directory.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getFilesDir() = dir
            override fun getApplicationContext() = this
        }
        return koinApplication {
            androidContext(context)
            modules(statisticsModule(ToolKitConfig("US", false, false, 0L)))
        }.koin
    }

    @Test
    fun dynamicConfigMatchesTheStatisticsThatMeetEveryThreshold() {
        // The first item lists two ad thresholds, one as a number and one as a string. The second
        // has no "a" but carries LTV rules. The third, with "sc" of -1, is expected to fail
        // isValid().
        val json = """[
            {"event": "ads", "event_adjust": "", "platform": "", "window": 2, "probability": [50.0], "a": [2, "4"], "extra_events": {"level_up": [3]}},
            {"event": "ltv_growth", "event_adjust": "", "platform": "", "window": 7, "probability": [], "jr": [30], "lgr": [1, 3, 2]},
            {"event": "invalid", "event_adjust": "", "platform": "", "window": 1, "probability": [], "sc": [-1]}
        ]"""
        val dynamicItems: List<DynamicEventConfigItem> = Gson().fromJson(json, object : TypeToken<List<DynamicEventConfigItem>>() {}.type)
        // Each valid item becomes one config item per value of "a". "ads" gives a = 2 and a = 4,
        // and "ltv_growth", with no "a", gives a single item with a = 0.
        val items = dynamicItems.filter { it.isValid() }.flatMap { it.toRawEventConfigItem().toEventConfigItems() }
        assertEquals(listOf("ads" to 2, "ads" to 4, "ltv_growth" to 0), items.map { it.event to it.a })
        val config = EventConfig(items.toMutableList())
        // buildIndex must run on the same config before match is called.
        val matcher = CompleteMatchEventMatcher().apply { buildIndex(config) }
        fun matched(data: StatisticsData) = matcher.match(data, config).map { "${it.event}:${it.a}" }

        // An adCount of 3 meets threshold 2 but not 4, and level_up 3 meets its minimum of 3.
        assertEquals(listOf("ads:2"), matched(data(adCount = 3, extraEvents = mapOf("level_up" to 3))))
        assertEquals(listOf("ads:2", "ads:4"), matched(data(adCount = 4, extraEvents = mapOf("level_up" to 5))))
        // The ad counts qualify, but level_up 2 is below 3, so every threshold of an item must
        // hold.
        assertEquals(emptyList<String>(), matched(data(adCount = 4, extraEvents = mapOf("level_up" to 2))))
        // Past the item's time window.
        assertEquals(emptyList<String>(), matched(data(timeWindow = 3, adCount = 4, extraEvents = mapOf("level_up" to 3))))
        // LTV of 30 and day 3 at least twice day 1.
        assertEquals(listOf("ltv_growth:0"), matched(data(timeWindow = 3, ltv = 30.0, ltvByDay = mapOf(1 to 15.0, 3 to 30.0))))
        // Twice 16 is 32, which is above day 3's 30, so the growth rule fails.
        assertEquals(emptyList<String>(), matched(data(timeWindow = 3, ltv = 30.0, ltvByDay = mapOf(1 to 16.0, 3 to 30.0))))
        assertEquals(emptyList<String>(), matched(data(timeWindow = 3, ltv = 29.0, ltvByDay = mapOf(1 to 15.0, 3 to 30.0))))
        // The first report uses the listed probability of 50. The test expects the second report,
        // past the listed values, at 100.
        assertEquals(50.0, items[0].toEvent(1).reportRatio, 0.0)
        assertEquals(100.0, items[0].toEvent(2).reportRatio, 0.0)
    }

    @Test
    fun repeatEventFiresEachTimePlayTimeReachesAMultipleOfTen() {
        // All calls share one graph and therefore one repository, so the triggered count carries
        // from call to call.
        val koin = graph()
        val getRepeatEvent = koin.get<GetRepeatEventUsecase>()
        fun fired(minutes: Int) = getRepeatEvent(data(gameDuration = minutes)).getOrThrow().map { it.toEvent() }

        // At zero minutes no multiple of ten has been reached.
        assertEquals(emptyList<Any>(), fired(0))
        val first = fired(10).single()
        assertEquals("pz_stats", first.name)
        assertEquals("sn2ilu", first.adjustEventToken)
        assertTrue(first.needReportState)
        assertEquals(1, first.sentCount)
        // Asking again at 10, or at 15, reaches no new multiple, so nothing fires.
        assertEquals(emptyList<Any>(), fired(10))
        assertEquals(emptyList<Any>(), fired(15))
        // At 20 the second multiple is reached, so sentCount becomes 2.
        assertEquals(2, fired(20).single().sentCount)
        assertEquals(2, koin.get<EventRepository>().repeatEventConfig!!.single().triggeredCount)
    }
}
