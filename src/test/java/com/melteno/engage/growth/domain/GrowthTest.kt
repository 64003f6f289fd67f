/*
 * Checks Growth.init on a first and a later launch. The first launch logs both open events and
 * fetches the game settings from StandInServerProcess. On later launches the settings come from
 * the cache once a remote provider is set, and only app_open is logged.
 */
package com.melteno.engage.growth.domain

import android.app.Application
import com.lanvavo.diguogameshow.AppConfig
import com.melteno.engage.Launch
import com.melteno.engage.await
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.engage.growth.core.GrowthRemoteConfigProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServerProcess

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowthTest {

    @Test
    fun initFetchesTheGameSettingsAndLogsTheFirstOpenOnce() {
        StandInServerProcess.start()
        val app = RuntimeEnvironment.getApplication()
        val calls = Launch.fresh()

        Growth.init("1.0", 1)

        assertEquals(listOf("app_open1", "app_open"), calls.appsFlyerEvents())
        // The fetch finishes off the test thread, so the test waits until the fetched 0.8 replaces
        // the default 1.
        await("the game settings") { AppConfig.getGameFunctionSetting(app, "dr_ad_revenue", 1f) == 0.8f }
        assertTrue(StandInServerProcess.log().contains(
            "GET https://remote-config.example/projconfig9/${app.packageName}/app.json -> 200"))

        // The next launch: the cached settings serve before any fetch, and the open is not the first.
        Launch.fresh()
        // Launch.fresh cleared the config provider, so the default 1 applies until a provider is
        // set again.
        assertEquals(1f, GrowthConfig.getFloatConfig("dr_ad_revenue", 1f))
        GrowthConfig.setConfigProvider(GrowthRemoteConfigProvider())
        assertEquals(0.8f, GrowthConfig.getFloatConfig("dr_ad_revenue", 1f))
        val next = Launch.fresh()
        Growth.init("1.0", 1)
        assertEquals(listOf("app_open"), next.appsFlyerEvents())
    }
}
