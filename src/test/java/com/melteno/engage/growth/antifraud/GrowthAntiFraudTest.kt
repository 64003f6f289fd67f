/*
 * Checks GrowthAntiFraud's per-install-day counts. On day 0 the test plays games, pays one
 * interstitial and keeps a 90-second session. It then moves the stored activation time back one
 * day, so the next game start sends day 0's summary. Events are read from recorded logEvent calls,
 * whose second argument is a JSON string.
 */
package com.melteno.engage.growth.antifraud

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.melteno.common.UserPrefs
import com.melteno.engage.Launch
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowthAntiFraudTest {

    @Test
    fun gamesAdsAndSessionsAreCountedPerInstallDayAndSentOnRollover() {
        val calls = Launch.fresh()
        // The foreground timer keeps its own static state, so it is reset along with Launch.fresh.
        ForegroundSessionTimer.resetForTest()
        UnitySta.onAppOpen("1.0", 1)
        GrowthAntiFraud.init()
        // The JSON payloads of every logEvent with this name, in order.
        fun events(name: String) = calls.args("logEvent").filter { it[0] == name }.map { JSONObject(it[1] as String) }

        // Install day 0: two games started, one won; one interstitial; a 90-second session.
        ForegroundSessionTimer.onForeground(System.currentTimeMillis() - 90_000)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        UnityGame.onLevelStart(1)
        UnityGame.onLevelComplete(1)
        UnityGame.onLevelStart(2)
        // Runs the work the level calls queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        DGAdHandler.adRevenueListener.onAdRevenuePaid(
            DGAdInfo(adType = DGAdType.Interstitial, platform = DGAdPlatform.AppLovin, revenue = 0.0025, token = "menu"))
        // Pausing and stopping the only activity ends the session, which is what sends
        // feat_session.
        activity.pause().stop()

        val session = events("feat_session").single()
        assertTrue(session.getLong("day0_session_time") >= 90)
        assertEquals(2, events("feat_game_start").size)
        assertTrue(events("feat_game_finish_rate").isEmpty())

        // The next install day: the first game of it sends day 0's figures, once.
        UserPrefs.setLongForKey("sta_activate_time", UnitySta.getAppActivateTime() - 86_400_000L)
        UnityGame.onLevelStart(3)
        UnityGame.onLevelStart(4)
        shadowOf(Looper.getMainLooper()).idle()

        val rate = events("feat_game_finish_rate").single()
        // One finish out of two starts on day 0 gives 0.5; the day-1 starts don't count toward it.
        assertEquals(0.5, rate.getDouble("rate"), 0.0)
        assertEquals(2, rate.getInt("game_start_times"))
        assertEquals(0, rate.getInt("install_day"))
        val fs = events("feat_ad_fs_times").single()
        assertEquals(1, fs.getInt("value"))
        assertEquals(0.0025, fs.getDouble("revenue"), 1e-12)
        assertEquals(1, fs.getInt("ad_platform_applovin"))
        assertEquals(0, events("feat_ad_rv_times").single().getInt("value"))
        assertEquals(1, events("feat_game_start").last().getInt("current_install_day"))
    }
}
