/*
 * These tests check the TE client's rewarded-video counters, which are kept in TeUserPrefs as maps
 * keyed by the UTC start of each day and each week, plus a running total. Ad displays reach the
 * counters through DGAdHandler's shared manager listener. The first test seeds stored data as if
 * from earlier launches, registers the TE listener and then reports displays. The second test
 * checks that totals reach the JSON from TEUserAnalyticsHelper once GrowthCore is initialised.
 * Each test begins with Launch.fresh() before it touches any counters.
 */
package com.melteno.engage.te.domain

import android.app.Application
import com.melteno.engage.Launch
import com.melteno.engage.growth.core.GrowthCore
import com.melteno.engage.te.model.TEPlayerData
import com.melteno.engage.te.model.TEPlayerDataTotal
import com.melteno.engage.te.util.CommonUtils
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientDataAnalyticsTest {

    @Test
    fun adCountersAreKeptPerUtcDayAndWeekAcrossLaunches() {
        Launch.fresh()
        // Both keys are in seconds, so subtracting multiples of DAY steps back whole UTC days.
        val day = CommonUtils.getUtcTimestampAtDay()
        val week = CommonUtils.getUtcTimestampAtWeek()
        val prefs = TeUserPrefs.getInstance()
        // Earlier launches: 3 rewarded videos yesterday and 5 eight days ago, 8 in an earlier week.
        prefs.putMap("playerDailyData", mapOf(day - DAY to TEPlayerData(rw = 3), day - 8 * DAY to TEPlayerData(rw = 5)))
        // This is the key of the previous UTC week.
        prefs.putMap("playerWeeklyData", mapOf(week - 7 * DAY to TEPlayerData(rw = 8)))
        // The total is seeded at 8 so that two more displays should make it 10.
        prefs.putClass("playerDataTotal", TEPlayerDataTotal(rvWatchTotalOnly = 8))

        // As the game activity starts: the listener before anything else of the TE client.
        ABTestHelper.TEAddAdListener()
        repeat(2) { DGAdHandler.adManagerListener.onAdDisplayed(DGAdInfo(adType = DGAdType.RewardedVideo)) }

        val analytics = ClientDataAnalytics.getInstance()
        // Only today's two displays count here, because nothing stored was keyed at today.
        assertEquals(2, analytics.todayRVNum)
        // This is the highest single day over all stored days: 5 beats yesterday's 3 and today's
        // 2.
        assertEquals(5, analytics.maxDailyRVNum)
        // Yesterday's 3 plus today's 2 gives 5; the entry eight days back falls outside the
        // window.
        assertEquals(5, analytics.recent7DaysRVNum)
        assertEquals(2, analytics.weeklyRVNum)
        // The best week is the stored earlier week with 8, above the current week's 2.
        assertEquals(8, analytics.maxWeeklyRVNum)
        val total = prefs.getClass<TEPlayerDataTotal>("playerDataTotal", TEPlayerDataTotal::class.java)
        // The persisted total grows by each display: 8 seeded plus 2 gives 10.
        assertEquals(10, total.rvWatchTotalOnly)
    }

    @Test
    fun totalRewardedAndInterstitialCountsReachTheAdsAnalytics() {
        Launch.fresh()
        // Nothing is seeded here, so the totals should equal exactly the displays reported below.
        GrowthCore.init("1.0", 1)
        DGAdHandler.adManagerListener.onAdDisplayed(DGAdInfo(adType = DGAdType.RewardedVideo))
        repeat(2) { DGAdHandler.adManagerListener.onAdDisplayed(DGAdInfo(adType = DGAdType.Interstitial)) }

        // Rewarded counts sit under "rv" and interstitial counts under "fs".
        val ads = JSONObject(TEUserAnalyticsHelper.getInstance().adsAnalyticsDataAsJson)
        assertEquals(1, ads.getJSONObject("rv").getInt("total_rv_watch_num"))
        assertEquals(2, ads.getJSONObject("fs").getInt("total_fs_watch_num"))
    }

    private companion object {
        /**
         * One day in seconds, the unit of the UTC day and week keys.
         */
        const val DAY = 86_400L
    }
}
