/*
 * These tests drive DGAdMediationManager with GriffinTactic end to end under Robolectric. Each
 * test resets the shared ad state, builds an activity, clears network settings left by earlier
 * tests and starts mediation from a config through AdTestSupport.start. It then shows ads, closes
 * them and advances the clock, checking the Recorder's events together with countAd and isAdReady.
 * The cases cover banners, revenue and rewards, grading by price, platform masks, the third-party
 * cap, debug overrides, load retries, a custom adapter and in-house routes. Payment properties are
 * cleared after every test.
 */
package com.melteno.griffin

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.StandInMax
import com.applovin.sdk.AppLovinSdk
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.griffin.AdTestSupport.activity
import com.melteno.griffin.AdTestSupport.advance
import com.melteno.griffin.AdTestSupport.clearPay
import com.melteno.griffin.AdTestSupport.clearTestNetwork
import com.melteno.griffin.AdTestSupport.maxConfig
import com.melteno.griffin.AdTestSupport.maxSetting
import com.melteno.griffin.AdTestSupport.pay
import com.melteno.griffin.AdTestSupport.pumpUntil
import com.melteno.griffin.AdTestSupport.settings
import com.melteno.griffin.AdTestSupport.start
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.strategy.max.view.DGAdBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class GriffinMediationTest {
    private val mm = DGAdMediationManager
    private val fs = DGAdType.Interstitial
    private val rv = DGAdType.RewardedVideo
    private val banner = DGAdType.Banner
    /**
     * One unit each for interstitial, rewarded and banner.
     */
    private val basic = """{"fullscreen": {"unit_id": ["fs_a"]}, "rewardVideo": {"unit_id": ["rv_a"]},
        "banner": {"unit_id": ["bn_a"]}}"""

    /**
     * The manager and its helpers are process-wide objects, so state must be cleared before each
     * test.
     */
    @Before
    fun setUp() = AdTestSupport.reset()

    @After
    fun tearDown() = clearPay()

    private inline fun <reified T : View> find(root: View?): T? = findOf(root, T::class.java)

    /**
     * This is a depth-first search that returns the root itself when it matches, otherwise the
     * first match in child order, or null.
     */
    private fun <T : View> findOf(root: View?, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findOf(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /**
     * The banner is attached under the activity's content view.
     */
    private fun content(activity: android.app.Activity): View = activity.findViewById<View>(android.R.id.content)!!

    private fun closeLatestAd(): Dialog {
        // The latest dialog is the full-screen ad just shown; its first Button closes it and
        // triggers the hidden event.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        find<Button>(dialog.window!!.decorView)!!.performClick()
        return dialog
    }

    @Test
    fun initStartsMaxByNameAndKeepsEveryUnitLoaded() {
        val activity = activity()
        clearTestNetwork(activity)
        // The wait covers only interstitial and rewarded, because the banner loads on its first
        // show.
        val rec = start(activity, maxConfig(basic)) { mm.countAd(fs) == 1 && mm.countAd(rv) == 1 }

        assertEquals(listOf("initStart:Max", "initComplete:Max"), rec.events.filter { it.startsWith("init") })
        // Sorted, since the two units may finish loading in either order.
        assertEquals(listOf("fs_a", "rv_a"), rec.loaded.map { it.unitId!! }.sorted())
        // The banner loads on its first show, into a view over the activity's content.
        mm.showAd("menu", banner, null)
        pumpUntil { mm.countAd(banner) == 1 }
        val adView = find<MaxAdView>(content(activity))
        assertNotNull(adView)
        // A refresh replaces the banner's cached ad rather than adding to it.
        advance(MaxAdView.REFRESH_MILLIS)
        pumpUntil { rec.loaded.count { it.adType == banner } == 2 }
        // The refresh brings a second load but leaves a single cached banner.
        assertEquals(1, mm.countAd(banner))
    }

    @Test
    fun shownAdsReportDisplayRevenueRewardAndHideThenReload() {
        val activity = activity()
        clearTestNetwork(activity)
        // fs_a pays 0.01 USD and rv_a rewards 3.
        pay("max.revenue.fs_a" to "0.01", "max.reward.amount.rv_a" to "3")
        val rec = start(activity, maxConfig(basic)) { mm.countAd(fs) == 1 && mm.countAd(rv) == 1 }

        mm.showAd("level_3", fs, null)
        pumpUntil { "displayed:Interstitial:fs_a" in rec.events }
        // A shown ad leaves the cache at once.
        assertEquals(0, mm.countAd(fs))
        // Revenue is checked only after 500 ms of looper time, so it is reported after the
        // display.
        advance(500)
        // The revenue carries the placement passed to showAd.
        assertEquals("level_3", rec.revenues.single().token)
        assertEquals(0.01, rec.revenues.single().revenue!!, 1e-9)
        closeLatestAd()
        assertTrue("hidden:Interstitial:fs_a" in rec.events)
        // After the ad is hidden, a new interstitial is loaded to refill the cache.
        pumpUntil { mm.countAd(fs) == 1 }

        mm.showAd("level_4", rv, null)
        pumpUntil { "displayed:RewardedVideo:rv_a" in rec.events }
        closeLatestAd()
        // Load and revenue entries are dropped, so only the order of the show cycle is compared.
        val rvEvents = rec.events.filter { it.contains("rv_a") && !it.startsWith("loaded") && !it.startsWith("revenue") }
        assertEquals(listOf("displayed:RewardedVideo:rv_a", "rvStarted:rv_a", "rvCompleted:rv_a", "rewarded:rv_a:3",
            "hidden:RewardedVideo:rv_a"), rvEvents)
        pumpUntil { mm.countAd(rv) == 1 }
    }

    @Test
    fun anAdmobFillThroughMaxIsPricedFromItsGooglePaidEvent() {
        val activity = activity()
        clearTestNetwork(activity)
        // With AdMob as the MAX test network, the fill comes from AdMob.
        maxSetting(activity, StandInMax.TEST_MODE_NETWORK, "Google AdMob")
        pay("max.revenue.fs_a" to "0.01", "gma.paid.fs_a" to "2500")
        val rec = start(activity, maxConfig("""{"fullscreen": {"unit_id": ["fs_a"]}}""")) { mm.countAd(fs) == 1 }

        mm.showAd("level_3", fs, null)
        pumpUntil { "displayed:Interstitial:fs_a" in rec.events }
        advance(500)
        // The Google paid value replaces MAX's 0.01: 2500 micros / 1,000,000 = 0.0025 USD.
        assertEquals(0.0025, rec.revenues.single().revenue!!, 1e-9)
        assertEquals("Admob", rec.revenues.single().responseExtras!!.getString("revenueSource"))
    }

    @Test
    fun bannerKeepsAnEarlyPositionHidesAndSurvivesDisablingAnotherType() {
        val activity = activity()
        clearTestNetwork(activity)
        // The position is set before init and before any banner view exists; the check below
        // expects top alignment.
        mm.setBannerPosition(true)
        start(activity, maxConfig(basic)) { mm.countAd(fs) == 1 }
        mm.showAd("menu", banner, null)
        pumpUntil { mm.countAd(banner) == 1 }
        val bannerView = find<DGAdBannerView>(content(activity))!!
        val rules = (bannerView.layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP])

        // Disabling interstitials only sets their flag; the banner and its ad view stay in place.
        mm.disableAd(fs)
        assertTrue(DataTransferStation.contextData.isInterstitialDisabled)
        assertEquals(View.VISIBLE, bannerView.visibility)
        assertNotNull(find<MaxAdView>(bannerView))

        mm.hideBanner()
        assertEquals(View.GONE, bannerView.visibility)
        assertFalse(DataTransferStation.contextData.isBannerVisible)
    }

    @Test
    fun queriesAnswerByGradeAndPlatformWithAnAmazonBidRidingOnMax() {
        val activity = activity()
        clearTestNetwork(activity)
        // isParallel loads both units. amazon_unit_id is matched by index, so fs_plain has no
        // Amazon slot and fs_amazon uses slot_1. The global section gives the grade thresholds.
        val config = maxConfig(
            """{"amazon_app_key": "amz-key", "fullscreen": {"isParallel": true,
                "unit_id": ["fs_plain", "fs_amazon"], "amazon_unit_id": ["", "slot_1"]}}""",
            """{"fullscreen": {"middle1": 15, "bid_pct_high": 1.0, "middle2": 5, "bid_pct_middle": 1.0}}""")
        pay("max.revenue.fs_plain" to "0.01", "aps.bid.slot_1" to "20")
        val rec = start(activity, config) { mm.countAd(fs) == 2 }

        val amazon = rec.loaded.single { it.unitId == "fs_amazon" }
        assertEquals(DGAdPlatform.Amazon, amazon.platform)
        // The Amazon bid of 20 becomes the ad's eCPM, at or above middle1 of 15, which the test
        // expects graded High.
        assertEquals(20.0, amazon.ecpm!!, 1e-9)
        assertEquals(DGAdGrade.High, amazon.adGrade)
        assertEquals(DGAdGrade.Middle, rec.loaded.single { it.unitId == "fs_plain" }.adGrade)

        assertEquals(1, mm.countAd(fs, DGAdGrade.High.value))
        // Grade values are bit flags, so OR-ing High and Middle counts both ads.
        assertEquals(2, mm.countAd(fs, DGAdGrade.High.value or DGAdGrade.Middle.value))
        assertFalse(mm.isAdReady(fs, DGAdGrade.Low.value))
        assertTrue(mm.isAdReady(fs, null, DGAdPlatform.Amazon.value))
        // Only fs_plain counts under AppLovin, because the Amazon ad reports its own platform.
        assertEquals(1, mm.countAd(fs, null, DGAdPlatform.AppLovin.value))
        assertFalse(mm.isAdReady(fs, null, DGAdPlatform.Facebook.value))

        // A platform mask picks its ad over a better grade; without one the best grade goes first.
        mm.showAd("t1", fs, DGAdPlatform.AppLovin.value)
        pumpUntil { rec.displayed.size == 1 }
        assertEquals("fs_plain", rec.displayed[0].unitId)
        closeLatestAd()
        mm.showAd("t2", fs, null)
        pumpUntil { rec.displayed.size == 2 }
        assertEquals("fs_amazon", rec.displayed[1].unitId)
    }

    @Test
    fun thirdPartyAdsAreCappedPerWindowInFavourOfCoreAds() {
        val activity = activity()
        clearTestNetwork(activity)
        maxSetting(activity, StandInMax.TEST_MODE_NETWORK, "Google AdMob")
        val config = maxConfig(
            """{"amazon_app_key": "amz-key", "fullscreen": {"isParallel": true,
                "unit_id": ["fs_admob", "fs_amazon"], "amazon_unit_id": ["", "slot_1"]}}""",
            """{"fullscreen": {"tp_max_show": 1, "tp_queue_time": 2}}""")
        // The AdMob fill pays 0.01 and the Amazon bid is 20, so without the cap Amazon would
        // always go first.
        pay("max.revenue.fs_admob" to "0.01", "aps.bid.slot_1" to "20")
        val rec = start(activity, config) { mm.countAd(fs) == 2 }
        assertFalse(rec.loaded.single { it.unitId == "fs_admob" }.isSubs)

        // The better-paying third-party ad may show once in the window, then core ads come first.
        mm.showAd("t1", fs, null)
        pumpUntil { rec.displayed.size == 1 }
        assertEquals("fs_amazon", rec.displayed[0].unitId)
        closeLatestAd()
        // Waiting for two cached ads means Amazon has reloaded, so the second choice is made with
        // both available.
        pumpUntil { mm.countAd(fs) == 2 }
        mm.showAd("t2", fs, null)
        pumpUntil { rec.displayed.size == 2 }
        // Amazon has used its one show in the window, so the AdMob ad goes first even though it
        // pays less.
        assertEquals("fs_admob", rec.displayed[1].unitId)
    }

    @Test
    fun debugOverrideForceNextAndMockAdsChangeWhatIsShown() {
        val activity = activity()
        clearTestNetwork(activity)
        // The debugger flag lets debugSettings take effect; without it the overrides below are not
        // meant to apply.
        DataTransferStation.settings = settings(debugger = true)
        DataTransferStation.debugSettings.apply {
            // The override replaces the fetched config, which here has no MAX section.
            put("debug_griffin_max_global_config", maxConfig(basic).toString())
            put("debug_force_next_ad_enabled", true)
            put("debug_force_next_ad_type", DGAdType.Interstitial.value)
            put("debug_force_next_ad_grade", DGAdGrade.High.value)
            put("debug_force_next_ad_platform", DGAdPlatform.Facebook.value)
            put("debug_force_next_ad_price", 99.0)
        }
        // The fetched config has no MAX section, so every unit comes from the debug override.
        val rec = start(activity, JSONObject("""{"globalConfig": {}}"""), DataTransferStation.settings) { mm.countAd(fs) == 1 }

        assertEquals(1, mm.countAd(fs, DGAdGrade.High.value, null))
        assertEquals(1, mm.countAd(fs, null, DGAdPlatform.Facebook.value))
        // The force-next settings apply to one loaded ad and are then removed.
        assertFalse(DataTransferStation.debugSettings.has("debug_force_next_ad_enabled"))

        // The mock is graded High on AdMob at 200, above everything cached.
        assertTrue(DGAdMockAdController.addMockAd(DGAdGrade.High, DGAdPlatform.Admob, 200.0, fs))
        assertEquals(2, mm.countAd(fs))
        // The mock pays most, so it is shown first; without the mock ad screen it fails to display.
        mm.showAd("t", fs, null)
        pumpUntil { rec.events.any { it.startsWith("displayFailed") } }
        // A failed display leaves fs_a cached, so the next show can use it.
        assertEquals("displayFailed:Interstitial:debug_mock_unit", rec.events.last())
        assertTrue(rec.displayed.isEmpty())
        mm.showAd("t", fs, null)
        pumpUntil { rec.displayed.size == 1 }
        assertEquals("fs_a", rec.displayed[0].unitId)
    }

    @Test
    fun aFailedLoadRetriesAfterItsInterval() {
        val activity = activity()
        clearTestNetwork(activity)
        val cm = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The connected network info is kept before it is replaced, so it can be restored after
        // the failed load.
        val online = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // request_interval of 3 is expected to delay the retry by three seconds after the "No
        // network" failure.
        val rec = start(activity, maxConfig("""{"fullscreen": {"unit_id": ["fs_a"], "request_interval": [[3]]}}""")) {
            "loadFailed:fs_a:No network" in it.events
        }

        cm.setActiveNetworkInfo(online)
        advance(2_900)
        // At 2.9 s the retry is not yet due; 200 ms more passes the 3 s interval.
        assertEquals(0, mm.countAd(fs))
        advance(200)
        pumpUntil { mm.countAd(fs) == 1 }
        assertEquals(1, mm.countAd(fs))
    }

    @Test
    fun maxCreatesTheColumbusAdapterByNameForBanners() {
        val activity = activity()
        clearTestNetwork(activity)
        // The custom network names the adapter class, which MAX must create by reflection from
        // this string.
        maxSetting(activity, AppLovinSdk.CUSTOM_NETWORK, """{"name": "Columbus",
            "adapter": "com.melteno.columbusadapter.columbus.MaxColumbusAdapter", "app_id": "app#key", "placement_id": "col_1"}""")
        val rec = start(activity, maxConfig("""{"banner": {"unit_id": ["bn_a"]}}""")) { "initComplete:Max" in it.events }

        mm.showAd("menu", banner, null)
        pumpUntil { rec.revenues.isNotEmpty() }
        val ad = rec.loaded.single()
        assertEquals(DGAdPlatform.Columbus, ad.platform)
        val title = activity.findViewById<TextView>(com.melteno.columbusadapter.R.id.titleView)!!
        // The adapter's banner layout puts this title text into the activity.
        assertEquals("Columbus ad", title.text.toString())
    }

    @Test
    fun aClosedColumbusChannelKeepsItsBannerFromLoading() {
        val activity = activity()
        clearTestNetwork(activity)
        maxSetting(activity, AppLovinSdk.CUSTOM_NETWORK, """{"name": "Columbus",
            "adapter": "com.melteno.columbusadapter.columbus.MaxColumbusAdapter", "app_id": "app#key", "placement_id": "col_1"}""")
        val rec = start(activity, maxConfig("""{"banner": {"unit_id": ["bn_a"]},
            "extra": {"banner": {"FunctionClose_columbus": ""}}}""")) { "initComplete:Max" in it.events }

        mm.showAd("menu", banner, null)
        pumpUntil { rec.events.any { it.startsWith("loadFailed:bn_a") } }
        assertTrue(rec.loaded.isEmpty())
    }

    @Test
    fun withInHouseMaxFullScreenStartsOnceOnItsRoute() {
        val activity = activity()
        clearTestNetwork(activity)
        // In-house routes posted before MAX listens are kept and replayed to it.
        DGRouter.postValue(DGRouterConstant.MAX_FS_START_ROUTER, null)
        DGRouter.postValue(DGRouterConstant.MAX_FS_START_ROUTER, null)
        val config = JSONObject("""{"globalConfig": {}, "mediation_InHouse": {},
            "mediation_Max": {"fullscreen": {"unit_id": ["fs_a", "fs_b"]}}}""")
        val rec = start(activity, config) { mm.countAd(fs) >= 1 }

        // One serial start loads the first unit only.
        advance(1_000)
        // After another second only the first unit has loaded, so the second post started nothing
        // further.
        assertEquals(listOf("fs_a"), rec.loaded.map { it.unitId })
    }
}
