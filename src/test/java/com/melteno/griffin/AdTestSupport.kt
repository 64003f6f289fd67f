/*
 * These helpers are shared by the mediation tests. reset clears the process-wide ad state: private
 * statics through reflection, the listener lists and the shared settings. writeConfig stores a
 * config in the cache file the fetch falls back to. pay and clearPay set and drop System
 * properties read by the test ad SDKs. start ties it together: it registers a Recorder, writes the
 * config, calls DGAdMediationManager.init and pumps the looper until a condition holds. Tests call
 * reset before each case and clearPay after it.
 */
package com.melteno.griffin

import android.app.Activity
import android.os.Looper
import com.applovin.mediation.ads.StandInMax
import com.applovin.sdk.AppLovinSdk
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.fundation.json.DGAdNetwork
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdContext
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdSettingsBuilder
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdUtil
import com.melteno.strategy.max.utils.MaxUtils
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the ad mediation the way the app does, from a plain config in the decoded cache file. */
object AdTestSupport {
    /**
     * The same code is used for the settings' country and for the cache file suffix, so the file
     * written matches the country being initialised.
     */
    const val COUNTRY = "US"
    /**
     * Only hashed to name the cache file; it must match the address whose cache the fetch code
     * reads.
     */
    private const val CONFIG_URL = "https://ads-api-svr.example/config/bid?"

    /** Clears what a previous test left in the process-wide ad state. */
    fun reset() {
        // These fields are private statics, so they are reached through reflection.
        setStatic(DGAdMediationManager::class.java, "isInitialized", false)
        setStatic(DGAdMediationManager::class.java, "adTactic", null)
        setStatic(DGAdNetwork::class.java, "mInstance", null)
        DGAdHandler.adManagerListener.list.clear()
        DGAdHandler.adRevenueListener.list.clear()
        DGAdHandler.adABTestListener.list.clear()
        DGAdHandler.exceptionHandler = null
        DataTransferStation.settings = DGAdSettings()
        DataTransferStation.contextData = DGAdContext()
        // The keys are copied to a list first, so removing entries does not change the collection
        // while it is being walked.
        DataTransferStation.debugSettings.keys().asSequence().toList().forEach { DataTransferStation.debugSettings.remove(it) }
        MaxUtils.maxConfigParse = null
    }

    private fun setStatic(cls: Class<*>, name: String, value: Any?) {
        // getDeclaredField finds only fields declared on cls itself; the null receiver addresses
        // the static field.
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /**
     * setup() takes the activity through create, start and resume, so it has a window and a
     * content view.
     */
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun maxSetting(activity: Activity, key: String, value: String) {
        // These values go into the AppLovin SDK settings of the activity, which a later test can
        // still see unless they are cleared.
        AppLovinSdk.getInstance(activity).settings.setExtraParameter(key, value)
    }

    /** The config as the fetch code caches it after decoding, so the fetch falls back to it. */
    fun writeConfig(activity: Activity, config: JSONObject) {
        // The file name is the MD5 of the URL followed by the country, such as the hash followed
        // by "US".
        File(activity.filesDir, DGAdUtil.md5(CONFIG_URL) + COUNTRY).writeText(config.toString())
    }

    fun maxConfig(max: String, global: String = "{}"): JSONObject =
        JSONObject("""{"globalConfig": $global, "mediation_Max": $max}""")

    fun settings(debugger: Boolean = false): DGAdSettings =
        DGAdSettingsBuilder().setCountryCode(COUNTRY).setApplovinAppKey("applovin-key").isDebuggerEnabled(debugger).build()

    /** Runs the main looper (and Volley's threads) until [done] holds, for at most a few seconds. */
    fun pumpUntil(done: () -> Boolean) {
        // The loop gives up after ten seconds without failing, so the caller's assertions report a
        // condition that never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads post their results before the next idle.
            Thread.sleep(5)
        }
        // One last idle runs whatever the final check left queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun advance(millis: Long) {
        // This moves Robolectric's clock, running main-looper tasks due within the span without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Sets what the stand-ins pay: MAX revenue per unit (USD) and rewards, Google paid values per unit (micros of USD),
     * Amazon bids per slot (USD per thousand) and Facebook bids (cents).
     */
    fun pay(vararg settings: Pair<String, String>) = settings.forEach { System.setProperty(it.first, it.second) }

    /** Drops the stand-ins' revenue, reward and bid settings that a test set. */
    fun clearPay() = System.getProperties().stringPropertyNames()
        .filter { listOf("max.revenue.", "max.reward.", "gma.paid.", "aps.bid.", "biddingkit.bid.").any(it::startsWith) }.forEach { System.clearProperty(it) }

    fun clearTestNetwork(activity: Activity) {
        maxSetting(activity, StandInMax.TEST_MODE_NETWORK, "")
        // Empty values leave neither a test-mode network nor a custom network from an earlier
        // test.
        maxSetting(activity, AppLovinSdk.CUSTOM_NETWORK, "")
    }

    /** Inits the mediation with [config] as the app does, and runs it until [loaded] holds. */
    fun start(activity: Activity, config: JSONObject, settings: DGAdSettings = settings(), loaded: (Recorder) -> Boolean): Recorder {
        // Both listeners are added before init, so even the first init callbacks are recorded.
        val recorder = Recorder()
        DGAdMediationManager.addAdManagerListener(recorder)
        DGAdMediationManager.addAdRevenueListener { recorder.events += "revenue:${it.adType}:${it.unitId}"; recorder.revenues += it }
        // The config is written before init so the fetch can fall back to it.
        writeConfig(activity, config)
        DGAdMediationManager.init(activity, GriffinTactic(), settings)
        pumpUntil { loaded(recorder) }
        return recorder
    }
}

/** Records what the mediation reports, in order. */
class Recorder : DGAdManagerListener {
    /**
     * Each entry is "kind:type:unit" in arrival order; the lists below keep the full DGAdInfo for
     * field checks.
     */
    val events = mutableListOf<String>()
    val loaded = mutableListOf<DGAdInfo>()
    val displayed = mutableListOf<DGAdInfo>()
    val revenues = mutableListOf<DGAdInfo>()

    override fun onSdkInitStart(name: String) { events += "initStart:$name" }
    override fun onSdkInitComplete(name: String) { events += "initComplete:$name" }
    override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}
    override fun onBidResponse(adInfo: DGAdInfo) {}
    override fun onBidResponseFailure(adInfo: DGAdInfo) {}
    override fun onAdLoaded(adInfo: DGAdInfo) { loaded += adInfo; events += "loaded:${adInfo.adType}:${adInfo.unitId}" }
    override fun onAdLoadFailed(unitId: String, error: String) { events += "loadFailed:$unitId:$error" }
    override fun onAdDisplayed(adInfo: DGAdInfo) { displayed += adInfo; events += "displayed:${adInfo.adType}:${adInfo.unitId}" }
    override fun onAdDisplayFailed(adInfo: DGAdInfo) { events += "displayFailed:${adInfo.adType}:${adInfo.unitId}" }
    override fun onAdHidden(adInfo: DGAdInfo) { events += "hidden:${adInfo.adType}:${adInfo.unitId}" }
    override fun onAdClicked(adInfo: DGAdInfo) { events += "clicked:${adInfo.adType}:${adInfo.unitId}" }
    override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { events += "rewarded:${adInfo.unitId}:${reward.amount}" }
    override fun onRewardedVideoStarted(adInfo: DGAdInfo) { events += "rvStarted:${adInfo.unitId}" }
    override fun onRewardedVideoCompleted(adInfo: DGAdInfo) { events += "rvCompleted:${adInfo.unitId}" }
}
