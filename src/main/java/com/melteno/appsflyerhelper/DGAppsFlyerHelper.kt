/*
 * Wires the shared DGAppsFlyer instance into the app. The init overloads resolve the keys and a
 * config provider, build a DGAFSetting, and start the SDK only when its status allows it. During
 * init the session tracker is registered, a conversion listener and an event listener are
 * attached, and a ThinkingData login hook forwards the user id to UnityAppsFlyer. Each logged
 * event gets super properties taken from the session tracker and the daily open count, and the
 * tracker's last-event time is reset after each log. DMA consent and ad-revenue forwarding are
 * separate entry points the host calls on its own.
 */
package com.melteno.appsflyerhelper

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.melteno.analytics.thinkingdata.TALabel
import com.melteno.analytics.thinkingdata.ThinkingData
import com.melteno.analytics.thinkingdata.ThinkingDataLoginHandler
import com.melteno.appsflyer.DGAFConfigProvider
import com.melteno.appsflyer.DGAFEventListener
import com.melteno.appsflyer.DGAFSetting
import com.melteno.appsflyer.DGAFStatus
import com.melteno.appsflyer.DGAppsFlyer
import com.melteno.appsflyer.DMAStatus
import com.melteno.common.AppContext
import com.melteno.common.util.SessionTimeTrackerLifecycle
import com.melteno.common.util.StringUtil
import com.melteno.common.util.Util
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.sdk.TA
import com.zenbevio.melteno.UnitySta
import com.melteno.unityappsflyer.UnityAppsFlyer
import org.json.JSONException
import org.json.JSONObject

object DGAppsFlyerHelper {

    /**
     * Keys of the super-property map that getSuperProperties attaches to each AppsFlyer event.
     */
    const val DAILY_OPEN_TIMES = "daily_open_times"
    const val LAST_EVENT_SESSION_TIME = "last_event_session_time"
    const val SESSION_TIME = "current_session_time"

    /**
     * The main init registers this tracker, and the event listener callbacks read and reset it;
     * since it is a var, it can be swapped before init.
     */
    var sessionTracker: SessionTimeTrackerLifecycle = SessionTimeTrackerLifecycle("af")

    /**
     * Contract handed to ConversionListener; the success case carries both a JSON update and the
     * raw conversion map.
     */
    interface Listener {
        fun onAFConversionSuccess(
            updateData: JSONObject,
            rawData: Map<String, Any>
        )

        fun onAFConversionFailure(error: String)
    }

    /**
     * Convenience overload that reads the keys from manifest meta-data and uses the default
     * Growth-backed config provider.
     */
    fun init(enableAfAdRevenue: Boolean, isFirstInstall: Boolean, listener: Listener?) {
        init(enableAfAdRevenue, isFirstInstall, null, listener)
    }

    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        configProvider: DGAFConfigProvider?,
        listener: Listener?
    ) {

        // All three values must be non-empty; a debug build throws so the missing meta-data is
        // noticed, and other builds return silently without initialising AppsFlyer.
        val devKey = Util.getMetaData("com.melteno.appsflyer.dev_key")
        val secretNumber = Util.getMetaData("com.melteno.appsflyer.secret_number")
        val secretKey = Util.getMetaData("com.melteno.appsflyer.secret_key")
        if (TextUtils.isEmpty(devKey) || TextUtils.isEmpty(secretNumber) || TextUtils.isEmpty(
                secretKey
            )
        ) {
            if (AppContext.getInstance().isDebug) {
                throw java.lang.RuntimeException("AppsFlyer devKey or secretNumber or secretKey is empty!")
            }
            return
        }
        // The !! assertions cannot throw here, because TextUtils.isEmpty treats null as empty and
        // each value passed that check.
        init(
            enableAfAdRevenue,
            isFirstInstall,
            devKey!!,
            secretNumber!!,
            secretKey!!,
            emptyList(),
            configProvider,
            listener
        )
    }

    /**
     * Overload for explicit keys, with an empty media-source list and the default config provider.
     */
    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        devKey: String,
        secretNumber: String,
        secretKey: String,
        listener: Listener?
    ) {
        init(
            enableAfAdRevenue,
            isFirstInstall,
            devKey,
            secretNumber,
            secretKey,
            emptyList(),
            null,
            listener
        )
    }

    /**
     * Every other init overload ends here.
     */
    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        devKey: String,
        secretNumber: String,
        secretKey: String,
        afRevenueMediaSources: List<String>,
        configProvider: DGAFConfigProvider?,
        listener: Listener?
    ) {
        // isFirstInstall only seeds the enable flag while the status is still UnKnown; once any
        // other status is present, this argument is ignored.
        if (DGAppsFlyer.shared().status == DGAFStatus.UnKnown) {
            DGAppsFlyer.shared().isEnable = isFirstInstall
        }

        // Unless the status reads Enable, nothing below runs: no listeners, no session tracking
        // and no start.
        if (DGAppsFlyer.shared().status != DGAFStatus.Enable) {
            if (AppContext.getInstance().isEnableLog) {
                Log.d("DGAppsFlyer", "initAppsFlyer is disabled!")
            }
            return
        }

        // A null configProvider falls back to GrowthAFConfigProvider, and the debug flag mirrors
        // the app's debug setting.
        val setting = DGAFSetting.Builder()
            .enableAFAdRevenue(enableAfAdRevenue)
            .setAFRevenueMediaSources(afRevenueMediaSources)
            .setConfigProvider(resolveConfigProvider(configProvider))
            .setDebug(AppContext.getInstance().isDebug)
            .setDevKey(devKey)
            .setServerSecretNumber(secretNumber)
            .setServerSecretKey(secretKey)
            .build()

        // The conversion listener, the tracker and the event listeners are all set up around init
        // and before start is called.
        DGAppsFlyer.shared().registerConversionDataListener(ConversionListener(listener))

        sessionTracker.register()
        DGAppsFlyer.shared().init(AppContext.getContext(), setting)
        addListeners()

        DGAppsFlyer.shared().start()

        // A zero delay still posts to the handler's queue, so setAdditionalData runs after this
        // method returns rather than inline.
        AppContext.getInstance().handler.postDelayed({
            setAdditionalData()
        }, 0)
        if (AppContext.getInstance().isEnableLog) {
            Log.d("DGAppsFlyer", StringUtil.format("helper start with version %s", "6.17.1.7.1"))
        }
    }

    private fun resolveConfigProvider(configProvider: DGAFConfigProvider?): DGAFConfigProvider {
        return configProvider ?: GrowthAFConfigProvider
    }

    /**
     * Consent is applied only while the DMA status is UnKnown. EEA users get consentDMA(true,
     * true), other users get consentDMANoGDPR, and start is called again once consent is set.
     */
    fun setDMAStatus(
        context: Context?,
        isEEAUser: Boolean
    ) {
        if (DGAppsFlyer.shared().dmaConsentStatus == DMAStatus.UnKnown) {
            if (isEEAUser) {
                DGAppsFlyer.shared().consentDMA(true, true)
            } else {
                DGAppsFlyer.shared().consentDMANoGDPR()
            }
            DGAppsFlyer.shared().start()
        }
    }

    /**
     * Returns true only for a non-empty campaign containing "owl" in any case, so a campaign of
     * "Spring_OWL_01" gives true. Null conversion data gives false, and so does a missing
     * campaign, which optString returns as "".
     */
    fun isOwl(): Boolean {
        return DGAppsFlyer.shared().conversionData?.optString("campaign")?.let {
            it.length > 0 && it.contains("owl", ignoreCase = true)
        } ?: false
    }

    /**
     * Each call registers one more listener, so every paid impression is forwarded once per call.
     */
    fun enableLogAdRevenue() {
        DGAdMediationManager.addAdRevenueListener(object : DGAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: DGAdInfo) {
                // Null fields become 0.0 or "", but adMedian goes through a string template, so a
                // null there is sent as "null".
                DGAppsFlyer.shared().logAdRevenue(
                    adInfo.revenue?.toDouble() ?: 0.0,
                    adInfo.currency ?: "",
                    adInfo.platform?.name ?: "",
                    "${adInfo.adMedian}",
                    adInfo.adType?.name ?: "",
                    adInfo.unitId ?: "",
                    adInfo.networkUnitId ?: "",
                    adInfo.token,
                    null
                )
            }
        })
    }

    /**
     * The TA distinct id is sent as additional data only when it is non-empty. A JSONException is
     * rethrown as a RuntimeException when logging is enabled and dropped otherwise.
     */
    private fun setAdditionalData() {
        val taId = TA.getDistinctId()
        if (!TextUtils.isEmpty(taId)) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("ta_distinct_id", taId)
                DGAppsFlyer.shared().setAdditionalData(jsonObject)
            } catch (e: JSONException) {
                if (AppContext.getInstance().isEnableLog()) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    private fun getSuperProperties(): Map<String, Any> {
        // update() runs first, so the session time and last-event time it reads are current.
        sessionTracker.tracker.update()
        return mapOf(
            DAILY_OPEN_TIMES to UnitySta.getAppOpenTimesDaily(),
            SESSION_TIME to sessionTracker.tracker.getSessionTimeInSeconds(),
            LAST_EVENT_SESSION_TIME to sessionTracker.tracker.getLastEventTimeInSeconds()
        )
    }

    /**
     * Parallel to af_fields index by index: both hold ten entries and differ only at indexes 7 and
     * 8, where af_install_time and af_click_time pair with install_time and click_time.
     */
    val af_keys = arrayOf(
        "media_source",
        "campaign",
        "campaign_id",
        "adset",
        "adset_id",
        "adgroup",
        "adgroup_id",
        "af_install_time",
        "af_click_time",
        "af_status",
    )

    val af_fields = arrayOf(
        "media_source",
        "campaign",
        "campaign_id",
        "adset",
        "adset_id",
        "adgroup",
        "adgroup_id",
        "install_time",
        "click_time",
        "af_status",
    )

    private fun addListeners() {
        DGAppsFlyer.shared().registerEventListener(object : DGAFEventListener {
            override fun onAFEventSuccess(eventName: String, eventValues: Map<String, Any>?) {
            }

            override fun onAFEventFailure(
                eventName: String,
                eventValues: Map<String, Any>?,
                errorCode: Int,
                errorDesc: String?
            ) {
            }

            // The returned map holds only the super properties; the incoming eventValues are just
            // logged.
            override fun beforeAFLogEvent(
                eventName: String,
                eventValues: Map<String, Any>?
            ): Map<String, Any>? {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d("DGAppsFlyer", "beforeAFLogEvent $eventName $eventValues")
                }
                return getSuperProperties()
            }

            override fun afterAFLogEvent(
                eventName: String,
                eventValues: Map<String, Any>?
            ) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d("DGAppsFlyer", "afterAFLogEvent $eventName $eventValues")
                }
                // The last-event time is reset after each logged event, and the next event's
                // getSuperProperties reads it again.
                sessionTracker.tracker.resetLastEventTime()
            }
        })

        // The ThinkingData login state is mirrored into UnityAppsFlyer's customer user id, and
        // logout clears it with an empty string.
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(object : ThinkingDataLoginHandler {
            override fun onLoggedIn(userId: String) {
                UnityAppsFlyer.setCustomerUserId(userId)
            }

            override fun onLoggedOut() {
                UnityAppsFlyer.setCustomerUserId("")
            }

        })
    }

    /**
     * Default provider that passes each typed lookup and its default value straight to
     * GrowthConfig.
     */
    private object GrowthAFConfigProvider : DGAFConfigProvider {
        override fun getStringConfig(key: String, defaultValue: String): String {
            return GrowthConfig.getStringConfig(key, defaultValue)
        }

        override fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
            return GrowthConfig.getBooleanConfig(key, defaultValue)
        }

        override fun getFloatConfig(key: String, defaultValue: Float): Float {
            return GrowthConfig.getFloatConfig(key, defaultValue)
        }
    }
}
