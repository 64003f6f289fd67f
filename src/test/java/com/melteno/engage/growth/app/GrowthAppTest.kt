/*
 * Checks which AppsFlyer events GrowthApp sends for app foregrounds, completed levels and store
 * purchases after GrowthCore and GrowthApp are set up on a fresh launch. Calls recorded during
 * init are cleared, so only events caused by the test's own steps are compared.
 */
package com.melteno.engage.growth.app

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.melteno.billing.IUnityPurchase
import com.melteno.billing.IUnitySkuDetails
import com.melteno.billing.UnityIap
import com.melteno.engage.Launch
import com.melteno.engage.growth.core.GrowthCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GrowthAppTest {

    /**
     * Two units per purchase; the order id is what identifies a repeat.
     */
    private fun purchase(orderId: String) = object : IUnityPurchase {
        override fun getSku() = "coins_100"
        override fun getOrderId() = orderId
        override fun getQuantity() = 2
        override fun isTestOrder() = false
    }

    private val price = object : IUnitySkuDetails {
        // 1 990 000 micros is 1.99 in the given currency.
        override fun getPriceAmountMicros() = 1_990_000L
        override fun getPriceCurrencyCode() = "USD"
    }

    @Test
    fun appGameAndStoreEventsReachAppsFlyer() {
        val calls = Launch.fresh()
        GrowthCore.init("1.0", 1)
        GrowthApp.init()
        calls.list.clear()

        // The first foreground of the day: login day 1 and the daily open, once a day.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping and starting again on the same day must not send the daily events a second
        // time.
        activity.pause().stop()
        activity.start().resume()
        // Two completed levels: the count of completed levels, as a string.
        UnityGame.onLevelComplete(7)
        UnityGame.onLevelComplete(8)
        shadowOf(Looper.getMainLooper()).idle()
        // The same order reported twice counts once.
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase("GPA.1"), price)
        UnityIap.getInstance().onIapPurchaseDidFinish(purchase("GPA.1"), price)

        assertEquals(1, UnitySta.getAppTotalDays())
        // appsFlyerEvents lists all logEvent names before logRevenueEvent names, so iap_revenue
        // comes last by construction.
        assertEquals(listOf("login_day1", "daily_open", "dr_level", "dr_level", "iap_revenue"), calls.appsFlyerEvents())
        assertEquals(listOf("1", "2"), calls.args("logEvent").filter { it[0] == "dr_level" }
            .map { JSONObject(it[1] as String).getString("level_complete") })
        // Revenue is quantity times price: 2 × 1 990 000 / 1 000 000 = 3.98 USD. The last recorded
        // argument is null.
        assertEquals(listOf("iap_revenue", 3.98, "USD", null), calls.args("logRevenueEvent").single())
    }
}
