/*
 * Runs UnityAd against DGAdMediationManager under Robolectric. startMax caches one interstitial
 * and one rewarded ad from a max configuration; the tests show these through the Unity calls,
 * close each one by clicking the dialog's button, and read Unity's callbacks back from the log.
 * Other tests check the ready and count queries, the choice among named networks, and an in-house
 * unit whose bid wins twice. AdTestSupport is reset before each test, and the revenue set by pay
 * is cleared after it.
 */
package com.zenbevio.melteno

import android.widget.Button
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.griffin.AdTestSupport
import com.melteno.griffin.AdTestSupport.activity
import com.melteno.griffin.AdTestSupport.advance
import com.melteno.griffin.AdTestSupport.clearPay
import com.melteno.griffin.AdTestSupport.clearTestNetwork
import com.melteno.griffin.AdTestSupport.maxConfig
import com.melteno.griffin.AdTestSupport.pay
import com.melteno.griffin.AdTestSupport.pumpUntil
import com.melteno.griffin.AdTestSupport.start
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityAdTest {
    private val fs = DGAdType.Interstitial
    private val rv = DGAdType.RewardedVideo

    @Before
    fun setUp() = AdTestSupport.reset()

    @After
    fun tearDown() = clearPay()

    /**
     * Messages to Unity are read from the log under the UnityPlayer tag, keeping only the
     * UnityMessenger calls.
     */
    private fun unityMessages(): List<String> =
        ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }.filter { it.contains("UnityMessenger.") }

    private fun closeLatestAd() {
        val decor = ShadowDialog.getLatestDialog().window!!.decorView as android.view.ViewGroup
        // Depth-first search for the first Button in the view tree; it gives null when there is
        // none, and the caller's !! then fails.
        fun button(v: android.view.View): Button? = when (v) {
            is Button -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it)) }
            else -> null
        }
        button(decor)!!.performClick()
    }

    private fun startMax() {
        val activity = activity()
        clearTestNetwork(activity)
        // Each unit reports a revenue of 0.01, so onAdRevenuePaid can be sent for the ads shown.
        pay("max.revenue.fs_a" to "0.01", "max.revenue.rv_a" to "0.01")
        start(activity, maxConfig("""{"fullscreen": {"unit_id": ["fs_a"]}, "rewardVideo": {"unit_id": ["rv_a"]},
            "banner": {"unit_id": ["bn_a"]}}""")) {
            // start pumps until this holds: one interstitial and one rewarded ad are cached.
            DGAdMediationManager.countAd(fs) == 1 && DGAdMediationManager.countAd(rv) == 1
        }
    }

    @Test
    fun unityShowsReachMaxAndTheResultsComeBackToUnity() {
        startMax()
        ShadowLog.clear()

        UnityAd.showInterstitialAd("menu", "level_5")
        pumpUntil { unityMessages().any { it.contains("onAdDisplayed") } }
        advance(500)
        closeLatestAd()
        UnityAd.showRewardedVideo("level_6")
        pumpUntil { unityMessages().count { it.contains("onAdDisplayed") } == 2 }
        advance(500)
        closeLatestAd()
        UnityAd.showBanner(true, "top")
        pumpUntil { DGAdMediationManager.countAd(DGAdType.Banner) == 1 }

        val messages = unityMessages()
        // A callback counts only when its method and the token given to the show call appear in
        // the same message.
        fun sent(method: String, token: String) =
            messages.any { it.contains("UnityMessenger.$method(") && it.contains("\"token\":\"$token\"") }
        assertTrue(sent("onAdDisplayed", "level_5"))
        assertTrue(sent("onAdRevenuePaid", "level_5"))
        assertTrue(sent("onAdHidden", "level_5"))
        assertTrue(sent("onUserRewarded", "level_6"))
        assertTrue(sent("onAdHidden", "level_6"))
        // showBanner with true and top leaves the top position in the shared context data.
        assertTrue(DataTransferStation.contextData.isBannerTop)

        UnityAd.enableAdPlacement("banner", false)
        assertTrue(DataTransferStation.contextData.isBannerDisabled)
    }

    @Test
    fun unityQueriesAnswerByPlacementLevelRangeAndNetworkName() {
        startMax()

        assertTrue(UnityAd.hasAd("interstitial"))
        assertFalse(UnityAd.hasAd("native"))
        // queryAd returns how many ads of the type are cached, and startMax left one rewarded ad.
        assertEquals(1, UnityAd.queryAd(rv.value))
        // The stand-in's plain fills grade Low under the default floors.
        assertTrue(UnityAd.isAdReady(fs.value, DGAdGrade.High.value, DGAdGrade.Low.value))
        // The grade range runs from the first argument down to the second, so a Low fill falls
        // outside High to Middle.
        assertFalse(UnityAd.isAdReady(fs.value, DGAdGrade.High.value, DGAdGrade.Middle.value))
        assertEquals(1, UnityAd.queryAd(rv.value, DGAdGrade.Middle.value, DGAdGrade.Low.value))
        assertFalse(UnityAd.hasAdWithPlatforms("interstitial", DGAdPlatform.Admob.value.toInt()))

        // A named network that has no ad shows nothing; the one that has, shows.
        UnityAd.showAd("Pangle", "level_7", fs.value)
        advance(100)
        // The first name in the list has no ad, so nothing is shown and the interstitial stays
        // cached.
        assertEquals(1, DGAdMediationManager.countAd(fs))
        // The names are split on the comma, and the space before the second name is no obstacle;
        // the second name holds the ad, so it is shown and the cache empties.
        UnityAd.showAd("Pangle, AppLovin", "level_7", fs.value)
        pumpUntil { DGAdMediationManager.countAd(fs) == 0 }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anInterstitialShowAfterTheBidReWinsItsSlotShowsTheCachedInHouseAd() {
        // Sets the bid price returned for the app_bid placement.
        pay("biddingkit.bid.app_bid" to "800")
        val fullscreen = JSONObject("""{"options": {"queue_time": 150, "start_time": 0, "bid_launch_time": 0, "bid_start_time": 1,
            "suc_queue_time": 1}, "platforms": {"facebook_9": {"platform_app_id": "app", "platform_placement_id": "app_bid"},
            "unity_1": {"platform_zone_id": "zone"}}, "countries": {"all": [{"platform": "unity_1", "ecpm": 1}]},
            "strategies": [], "bids": {"countries": {"all": [{"platform": "facebook_9"}]}}}""")
        // The fullscreen options go under fullscreen_0 of mediation_InHouse, next to an empty
        // globalConfig; start then advances the looper by 100 before each check, until two loads
        // are recorded.
        val config = JSONObject().put("globalConfig", JSONObject()).put("mediation_InHouse", JSONObject().put("fullscreen_0", fullscreen))
        // The second win of the bid takes the unit's place in the in-house cache; the main looper's clock moves along.
        val rec = start(activity(), config) { advance(100); it.loaded.size == 2 }

        UnityAd.showAd("level_8", fs.value)
        pumpUntil { rec.displayed.isNotEmpty() }
        // The ad shown must be the second load, told apart from the first by its transaction id.
        assertEquals(rec.loaded[1].transactionId, rec.displayed.single().transactionId)
        DGAdMediationManager.disableAd(fs)
    }
}
