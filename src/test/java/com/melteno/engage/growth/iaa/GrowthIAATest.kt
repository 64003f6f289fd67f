/*
 * Checks how GrowthIAA reports one paid interstitial. Settings are written straight into the
 * remote-config cache and read through GrowthRemoteConfigProvider. Ad revenue, the iaa_revenue
 * event and the ad impression are then read from the recorded facade calls. A second payment from
 * an attribution channel the settings don't name drops only iaa_revenue.
 */
package com.melteno.engage.growth.iaa

import android.app.Application
import com.melteno.common.UserPrefs
import com.melteno.engage.Launch
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.engage.growth.core.GrowthRemoteConfigProvider
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowthIAATest {

    /**
     * Revenue 0.01 USD at an eCPM of 10; every payment in the test uses this same ad.
     */
    private fun paid() = DGAdInfo(adType = DGAdType.Interstitial, platform = DGAdPlatform.AppLovin,
        adMedian = DGAdMedian.Max, adUnitId = "unit-1", networkUnitId = "net-1", ecpm = 10.0, revenue = 0.01,
        currency = "USD")

    @Test
    fun paidAdRevenueReachesAppsFlyerAndFirebaseAtTheConfiguredRates() {
        val calls = Launch.fresh()
        // The country code is read first so the cached rate is stored under the same country the
        // code looks up.
        val country = GrowthConfig.getCountryCode()
        // Settings as fetched: 80% of ad revenue is reported; iaa_revenue at 50% for Google installs in this country.
        UserPrefs.setStringForKey("com.melteno.engage.growth.core.remote_config_cache",
            """{"dr_ad_revenue": 0.8, "dr_iaa_revenue": {"googleadwords_int": {"$country": 0.5}}}""")
        GrowthConfig.setConfigProvider(GrowthRemoteConfigProvider())
        GrowthConfig.setAttributionChannel("googleadwords_int")
        GrowthIAA.init()

        DGAdHandler.adRevenueListener.onAdRevenuePaid(paid())

        // 0.01 × 0.8 = 0.008 is reported as ad revenue.
        assertEquals(0.008, calls.args("logAdRevenue").single()[0] as Double, 1e-9)
        // iaa_revenue is 0.01 × 0.5 = 0.005.
        assertEquals(listOf("iaa_revenue", 0.005, "USD", null), calls.args("logRevenueEvent").single())
        val impression = calls.args("logAdImpressionEvent").single()
        // The impression value is the eCPM scaled the same way: 10 × 0.8 = 8.
        assertEquals(8.0, impression[0] as Double, 1e-6)
        assertEquals(listOf("USD", "AppLovin", "interstitial", "net-1", "Max"), impression.subList(1, 6))

        // An install from a channel the settings don't name: no iaa_revenue, the rest as before.
        GrowthConfig.setAttributionChannel("Facebook Ads")
        DGAdHandler.adRevenueListener.onAdRevenuePaid(paid())
        assertEquals(1, calls.args("logRevenueEvent").size)
        assertEquals(2, calls.args("logAdRevenue").size)
        assertEquals(2, calls.args("logAdImpressionEvent").size)
    }
}
