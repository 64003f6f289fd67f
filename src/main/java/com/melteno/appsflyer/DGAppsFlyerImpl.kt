/*
 * Wraps the AppsFlyer SDK behind the DGAppsFlyer API: it gates setup on a stored enable flag,
 * starts tracking once consent and a user ID exist, and forwards in-app and ad revenue events with
 * extra parameters. Setup order matters: setEnable(true) must be stored before init, and start
 * only proceeds after a DMA consent choice and a customer user ID are saved in UserPrefs.
 * Attribution from the SDK's conversion callback is saved to UserPrefs, merged with media source
 * and campaign fetched from the app's own server through DGAFRepository, and pushed to conversion
 * listeners. The server fetch is retried on a timer, with the attempt count kept in preferences
 * across launches.
 */
package com.melteno.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.share.CrossPromotionHelper
import com.melteno.appsflyer.api.DGAFRepository
import com.melteno.appsflyer.api.DGAFRequest
import com.melteno.appsflyer.api.DGAFResponse
import com.melteno.common.AppContext
import com.melteno.common.Event
import com.melteno.common.UserPrefs
import com.melteno.httpclient.DGApiCallback
import com.melteno.httpclient.DGRetrofitResponse
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Acts as the public facade, as the event listener target and as the SDK conversion listener
 * passed to AppsFlyerLib.init, so attribution callbacks come straight back into this object.
 */
internal class DGAppsFlyerImpl : DGAppsFlyer(), DGAFListener, AppsFlyerConversionListener {

    // 应用上下文
    private var appContext: Context? = null
    // 广告收益数据源
    private var eventDataSource: DGAFEventDataSource? = null
    // 埋点事件监听器
    internal val eventListeners = Event<DGAFEventListener>()
    // 归因数据监听器
    internal val conversionListeners = Event<DGAFConversionListener>()
    // 内部标记，防止重复初始化
    private var initialized = false
    // 是否已经启动AppsFlyer
    private var isStarted = false
    // 是否禁用自家服务器请求
    private var disableRequest = false
    // 配置
    private var settings: DGAFSetting? = null

    override fun init(context: Context, settings: DGAFSetting) {
        // A status of UnKnown also blocks init, so an app that never called setEnable gets no
        // tracking at all.
        if (initialized || getStatus() != DGAFStatus.Enable) {
            return
        }
        // Must be set before setCustomerUserId below, which would otherwise return early as
        // uninitialized and drop the configured ID.
        initialized = true
        this.settings = settings
        appContext = context

        val appsFlyer = AppsFlyerLib.getInstance()

        settings.customerUserId?.let {
            if (it.isNotEmpty()) setCustomerUserId(it)
        }

        appsFlyer.setDebugLog(settings.enableDebug)

        // 初始化AppsFlyer
        appsFlyer.init(settings.devKey, this, context)
    }

    override fun start(context: Context) {
        start(context, null)
    }

    override fun start() {
        start(getContext())
    }

    /**
     * Prefers the current activity and falls back to the application context when no activity is
     * held.
     */
    private fun getContext(): Context {
        val activity = AppContext.getInstance().activity
        return activity ?: AppContext.getContext()
    }

    /**
     * Start needs four things in turn: a finished init, no earlier start, a stored DMA choice (Yes
     * or No, not UnKnown) and a non-empty stored customer user ID; any missing one makes the call
     * a silent no-op that can be repeated later.
     */
    override fun start(context: Context, handler: ((errorCode: Int, errorMessage: String) -> Unit)?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip start")
            }
            return
        }
        if (isStarted) {
            return
        }
        if (DGAppsFlyer.shared().getDMAConsentStatus() == DMAStatus.UnKnown ||
            DGAppsFlyer.shared().getCustomerUserId().isEmpty()
        ) return
        isStarted = true
        settings?.let {
            AppsFlyerLib.getInstance().start(context, it.devKey, object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    // AppsFlyer start success
                    if (it.enableDebug) {
                        Log.d(TAG, "AppsFlyer onSuccess")
                    }
                }

                override fun onError(errorCode: Int, errorDesc: String) {
                    // AppsFlyer start error
                    handler?.invoke(errorCode, errorDesc)
                    if (it.enableDebug) {
                        Log.e(TAG, "AppsFlyer onError", Exception("code=$errorCode desc=$errorDesc"))
                    }
                }
            })
        }
        Log.d(TAG, "AppsFlyer start with version: 6.17.1.7")
    }

    /**
     * Shared path for every custom and revenue event; a random UUID is added as event_id so each
     * call is distinct, and nothing is sent unless both settings and appContext were set by init.
     */
    private fun logEvent(eventName: String, params: Map<String, Any>?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip logEvent $eventName $params")
            }
            return
        }
        var newParams = params ?: mapOf()
        // Map plus returns a new map, so the caller's params are never modified; a caller-supplied
        // event_id is replaced.
        newParams += mapOf("event_id" to UUID.randomUUID())
        settings?.let {
            appContext?.let { context ->
                val combinedParams = mutableMapOf<String, Any>()
                combinedParams.putAll(newParams)
                eventListeners.notifyListeners { if (it is DGAFEventListener) {
                    // Every listener sees the same newParams rather than what earlier listeners
                    // added; their returned extras are merged in order, so a later listener's key
                    // overwrites an earlier one and any base key.
                    val extraParams = it.beforeAFLogEvent(eventName, newParams)
                    extraParams?.let { params -> combinedParams.putAll(params) }
                } }

                AppsFlyerLib.getInstance().logEvent(context, eventName, combinedParams, object : AppsFlyerRequestListener {
                    override fun onSuccess() {
                        if (it.enableDebug) {
                            Log.d(TAG, "logEvent onSuccess: $eventName $combinedParams")
                        }
                        eventListeners.notifyListeners { if (it is DGAFEventListener) it.onAFEventSuccess(eventName, combinedParams) }
                    }
                    override fun onError(errorCode: Int, errorDesc: String) {
                        if (it.enableDebug) {
                            Log.e(TAG, "logEvent onError: $errorCode, $errorDesc, $eventName $combinedParams")
                        }
                        eventListeners.notifyListeners { if (it is DGAFEventListener) it.onAFEventFailure(eventName, combinedParams, errorCode, errorDesc) }
                    }
                })

                // Runs as soon as the event is handed to the SDK, without waiting for the success
                // or failure callback above.
                eventListeners.notifyListeners { if (it is DGAFEventListener) it.afterAFLogEvent(eventName, combinedParams) }
            }
        }
        if (settings?.enableDebug == true) {
            Log.d(TAG, "logEvent: $eventName $newParams")
        }
    }

    /**
     * When a data source is set, its totals are put after the caller's params, so they replace any
     * af_revenue or af_currency the caller passed.
     */
    override fun logEvent(eventName: String, params: JSONObject?) {
        logEvent(eventName, toMap(params).toMutableMap().apply {
            eventDataSource?.let {
                put("af_revenue", it.totalRevenue)
                put("af_currency", it.revenueCurrency)
            }
        })
    }

    override fun setEventDataSource(dataSource: DGAFEventDataSource) {
        this.eventDataSource = dataSource
    }

    /**
     * The given revenue and currency overwrite same-named keys in params before the shared
     * logEvent path runs.
     */
    private fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: Map<String, Any>?) {
        val combinedParams = params?.toMutableMap() ?: mutableMapOf()
        combinedParams["af_revenue"] = revenue
        combinedParams["af_currency"] = currency
        logEvent(eventName, combinedParams)
    }

    override fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: JSONObject?) {
        logRevenueEvent(eventName, revenue, currency, toMap(params))
    }

    /**
     * Builds one parameter map and reports it through one of two routes chosen by
     * settings.isEnableAFAdRevenue: the SDK's official ad revenue call alone, or a custom
     * af_iaa_revenue event plus the official call when the attributed media source is on a
     * configured list.
     */
    override fun logAdRevenue(
        revenue: Double, currency: String, platform: String, mediation: String, adType: String,
        adUnit: String, adNetworkUnitId: String, adToken: String?, extraParams: JSONObject?
    ) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(
                    TAG,
                    "AppsFlyer not initialized: skip logAdRevenue $revenue $currency $platform $mediation"
                )
            }
            return
        }
        val combinedParams = mutableMapOf<String, Any>()
        combinedParams["ad_type"] = adType
        combinedParams["ad_unit"] = adUnit
        combinedParams["ad_network_unit_id"] = adNetworkUnitId
        if (adToken != null) {
            // A JSON token such as {"id":"home"} yields placement "home"; a plain token or one
            // whose JSON lacks id is used as-is.
            combinedParams["placement"] = getSceneId(adToken)
        }
        if (extraParams != null) {
            // Extra params are added after the ad fields, so keys such as ad_type in extraParams
            // replace the values set above.
            combinedParams += toMap(extraParams)
        }
        // These mediation fields only go into the custom event route; the official route carries
        // network and mediation inside AFAdRevenueData instead.
        if (settings?.isEnableAFAdRevenue != true) {
            combinedParams["median_name"] = mediation
            combinedParams["af_adrev_network_name"] = platform
            combinedParams["af_adrev_mediated_network_name"] = toMediationType(mediation)
        }
        val finalParams = combinedParams.toMap()

        if (settings?.isEnableAFAdRevenue == true) {
            // 启用官方af_ad_revenue广告收益上报
            logOfficialAdRevenue(revenue, currency, platform, mediation, finalParams, null)
        } else {
            // 使用af_iaa_revenue上报，媒体来源匹配时再额外上报官方广告收益
            logRevenueEvent("af_iaa_revenue", revenue, currency, finalParams)
            // Reads the merged attribution, so a media_source fetched from the app server takes
            // precedence over the SDK's.
            val mediaSource = getConversionData()?.optString("media_source")
            val useAFAdRevenueTypes = settings?.getAFRevenueMediaSources() ?: emptyList<String>()
            if (isAFRevenueMediaSourceMatched(useAFAdRevenueTypes, mediaSource)) {
                logOfficialAdRevenue(revenue, currency, platform, mediation, finalParams, mediaSource)
            }
        }
    }

    override fun registerEventListener(listener: DGAFEventListener) {
        eventListeners.addListener(listener)
    }

    override fun unregisterEventListener(listener: DGAFEventListener) {
        eventListeners.removeListener(listener)
    }

    override fun registerConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.addListener(listener)
    }

    override fun unregisterConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.removeListener(listener)
    }

    /**
     * Passes false as the first consent flag and null for the rest, and stores false so
     * getDMAConsentStatus reports No, which still counts as a known choice for start.
     */
    override fun consentDMANoGDPR() {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip consentDMANoGDPR")
            }
            return
        }
        val consent = AppsFlyerConsent(false, null, null, null)
        AppsFlyerLib.getInstance().setConsentData(consent)
        UserPrefs.setBoolForKey(DMA_KEY, false)
    }

    override fun consentDMA(dataUsage: Boolean, adsPersonalization: Boolean) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(
                    TAG,
                    "AppsFlyer not initialized: skip consentDMA dataUsage=$dataUsage adsPersonalization=$adsPersonalization"
                )
            }
            return
        }
        // Stores true even when both dataUsage and adsPersonalization are false, so Yes only means
        // this method was called, not that the user agreed.
        val consent = AppsFlyerConsent(true, dataUsage, adsPersonalization, true)
        AppsFlyerLib.getInstance().setConsentData(consent)
        UserPrefs.setBoolForKey(DMA_KEY, true)
    }

    override fun updateUninstallToken(token: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: updateUninstallToken token=$token")
            }
            return
        }
        appContext?.let {
            AppsFlyerLib.getInstance().updateServerUninstallToken(it, token)
        }
    }

    override fun isDebug() = settings?.enableDebug ?: false

    /**
     * Status comes from whether the key exists at all: never written gives UnKnown, which blocks
     * start.
     */
    override fun getDMAConsentStatus(): DMAStatus {
        return if (!UserPrefs.contains(DMA_KEY)) {
            DMAStatus.UnKnown
        } else {
            if (UserPrefs.getBoolForKey(DMA_KEY, false)) DMAStatus.Yes else DMAStatus.No
        }
    }

    override fun isEnable() = getStatus() == DGAFStatus.Enable

    /**
     * Takes effect on the next init, since init checks the stored status only once.
     */
    override fun setEnable(isEnable: Boolean) {
        UserPrefs.setBoolForKey(ENABLE_KEY, isEnable)
    }

    override fun getStatus(): DGAFStatus {
        return if (!UserPrefs.contains(ENABLE_KEY)) {
            DGAFStatus.UnKnown
        } else {
            if (UserPrefs.getBoolForKey(ENABLE_KEY, false)) DGAFStatus.Enable else DGAFStatus.Disable
        }
    }

    override fun setCustomerUserId(userId: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: setCustomerUserId =$userId")
            }
            return
        }
        // Saved locally first so getCustomerUserId and the server request can read it without the
        // SDK.
        UserPrefs.setStringForKey(USER_ID, userId)
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    override fun getCustomerUserId(): String {
        return UserPrefs.getStringForKey(USER_ID, "") ?: ""
    }

    /**
     * Debug builds always report non-organic; otherwise only an af_status of exactly "Non-organic"
     * gives false, and missing or unparsable data counts as organic.
     */
    override fun isOrganic(): Boolean {
        if (settings?.enableDebug == true) {
            return false
        }
        getConversionData()?.let {
            val status = it.optString("af_status")
            return if (status.isNotEmpty() && status == "Non-organic") {
                false
            } else {
                return true
            }
        }
        return true
    }

    private val sdkConversionData: JSONObject?
        get() {
            // The "{}" default means no stored data parses to an empty object rather than null.
            val jsonData = UserPrefs.getStringForKey(CONVERSION_DATA_KEY, "{}")
            return if (jsonData != null) {
                try {
                    JSONObject(jsonData)
                } catch (e: JSONException) {
                    // Malformed stored JSON throws in debug mode but quietly becomes null in
                    // release.
                    if (DGAppsFlyer.shared().isDebug()) {
                        throw e
                    }
                    null
                }
            } else {
                null
            }
        }

    private val serverConversionData: JSONObject?
        get() {
            val jsonData = UserPrefs.getStringForKey(SERVER_DATA_KEY, "{}")
            return if (jsonData != null) {
                try {
                    JSONObject(jsonData)
                } catch (e: JSONException) {
                    if (DGAppsFlyer.shared().isDebug()) {
                        throw e
                    }
                    null
                }
            } else {
                null
            }
        }

    /**
     * Replaces the whole stored SDK payload; earlier keys not present in the new callback are
     * lost.
     */
    private fun updateConversionData(conversionData: Map<String, Any>) {
        UserPrefs.setStringForKey(CONVERSION_DATA_KEY, Gson().toJson(conversionData))
    }

    /**
     * Replaces the stored server payload, which holds only media_source and campaign when written
     * by requestDGAFServerAttr.
     */
    internal fun setServerData(data: Map<String, *>) {
        UserPrefs.setStringForKey(SERVER_DATA_KEY, Gson().toJson(data))
    }

    override fun getAppsFlyerUID(): String? {
        return appContext?.let { AppsFlyerLib.getInstance().getAppsFlyerUID(it) }
    }

    override fun getAttributionId(): String? {
        return appContext?.let { AppsFlyerLib.getInstance().getAttributionId(it) }
    }

    override fun setAdditionalData(data: JSONObject) {
        if (!initialized) {
            return
        }
        val map = toMap(data)
        AppsFlyerLib.getInstance().setAdditionalData(map)
        if (settings?.enableDebug == true) {
            Log.d(TAG, "setAdditionalData: $map")
        }
    }

    /**
     * Saves the SDK attribution, tells listeners at once with the merged view, then asks the app
     * server for media source and campaign while the stored server data lacks either key.
     */
    override fun onConversionDataSuccess(installData: MutableMap<String, Any>?) {
        if (settings?.enableDebug == true) {
            Log.d(TAG, "onConversionDataSuccess: $installData")
        }
        if (installData != null) {
            updateConversionData(installData)
        }

        conversionListeners.notifyListeners {
            if (it is DGAFConversionListener) {
                it.onAFConversionSuccess(mergeData())
            }
        }

        val serverDataCampaign = serverConversionData
        // Before any server reply the stored value is the "{}" default, an empty object lacking
        // both keys, so the first conversion callback of a fresh install schedules a request.
        if ( !disableRequest && ((serverDataCampaign != null && !serverDataCampaign.has("media_source")) || (serverDataCampaign != null && !serverDataCampaign.has("campaign")))) {
            // The persisted counter limits attempts across launches: once it reaches 4,
            // requestRetryDGAFServerAttr rejects it and no more requests are made.
            val retryCount = UserPrefs.getIntegerForKey(RETRY_COUNT, 1)
            requestRetryDGAFServerAttr(retryCount, true)
        }
    }

    override fun onConversionDataFail(message: String?) {
        if (settings?.enableDebug == true) {
            Log.e(TAG, "onConversionDataFail: $message")
        }

        conversionListeners.notifyListeners {
            if (it is DGAFConversionListener) {
                it.onAFConversionFailure(message)
            }
        }
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        TODO("onAppOpenAttribution not implemented yet")
    }

    override fun onAttributionFailure(errorMessage: String?) {
        TODO("onAttributionFailure not implemented yet")
    }

    override fun disableRequestServer() {
        disableRequest = true
    }

    /**
     * Same merged view as listeners get, so server keys override SDK keys with the same name.
     */
    override fun getConversionData(): JSONObject? {
        val data = mergeData()
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            if (DGAppsFlyer.shared().isDebug()) {
                throw e
            }
            null
        }
    }

    override fun logAndOpenStore(appId: String, campaign: String, params: Map<String, String?>?) {
        CrossPromotionHelper.logAndOpenStore(AppContext.getContext(), appId, campaign, params)
    }

    override fun logCrossPromoteImpression(appId: String, campaign: String, params: Map<String, String?>?) {
        CrossPromotionHelper.logCrossPromoteImpression(AppContext.getContext(), appId, campaign, params)
    }

    /**
     * Checks run in order on the lowercased name, so a name containing both admob and max maps to
     * GOOGLE_ADMOB; any name containing "max" anywhere maps to APPLOVIN_MAX, and unmatched names
     * become CUSTOM_MEDIATION.
     */
    private fun toMediationType(mediator: String): MediationNetwork {
        return when {
            mediator.lowercase().contains("admob") -> MediationNetwork.GOOGLE_ADMOB
            mediator.lowercase().contains("tradplus") -> MediationNetwork.TRADPLUS
            mediator.lowercase().contains("max") -> MediationNetwork.APPLOVIN_MAX
            else -> com.appsflyer.MediationNetwork.CUSTOM_MEDIATION
        }
    }

    /**
     * The mediaSource argument only changes the debug log line, marking calls made because of a
     * media source match.
     */
    private fun logOfficialAdRevenue(
        revenue: Double, currency: String, source: String, mediator: String, params: Map<String, Any>, mediaSource: String?
    ) {
        val adRevenueData = AFAdRevenueData(source, toMediationType(mediator), currency, revenue)
        AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, params)
        if (settings?.enableDebug == true) {
            if (mediaSource.isNullOrBlank()) {
                Log.d(TAG, "logAdRevenue: $source $mediator $revenue $currency $params")
            } else {
                Log.d(TAG, "logAdRevenue whitelist: $source $mediator $revenue $currency mediaSource=$mediaSource $params")
            }
        }
    }

    private fun getSceneId(encryptedInfo: String): String {
        // The length check uses the untrimmed string while the brace check uses the trimmed one; a
        // JSON parse failure or missing id falls back to the raw token.
        return if (encryptedInfo.length > 2 && encryptedInfo.trim().startsWith('{')) {
            runCatching { JSONObject(encryptedInfo).getString("id") }.getOrDefault(encryptedInfo)
        } else {
            encryptedInfo
        }
    }

    /**
     * Accepts attempts 1 to 3 only; the first is delayed 10 seconds and retries 60 seconds, each
     * on a new Timer thread, so a failing run takes at most three requests.
     */
    private fun requestRetryDGAFServerAttr(retryCount: Int, isDelay: Boolean) {
        if (retryCount < 1 || retryCount > 3) return
        val timer = Timer()
        val taskDelay = if (isDelay) 10 * 1000L else 60 * 1000L
        timer.schedule(object : TimerTask() {
            override fun run() {
                requestDGAFServerAttr(retryCount)
            }
        }, taskDelay)
    }

    /**
     * Attempt N always stores N+1 as the retry count, on success and on error, so the next launch
     * resumes from where this run stopped.
     */
    private fun requestDGAFServerAttr(retryCount: Int) {
        val packageName = AppContext.getContext().packageName
        DGAFRepository.getAttrParams(
            DGAFRequest(packageName, getCustomerUserId()),
            callback = object :
                DGApiCallback<DGRetrofitResponse<DGAFResponse>> {
                override fun onSuccess(response: DGRetrofitResponse<DGAFResponse>) {
                    UserPrefs.setIntegerForKey(RETRY_COUNT, retryCount + 1)
                    var isFailure = false
                    // Success needs both mediaSource and campaign non-empty; a reply with only one
                    // of them is handled like a failure and retried.
                    if (response.data != null && response.data?.mediaSource != null && response.data?.mediaSource!!.isNotEmpty()
                        && response.data != null && response.data?.campaign != null && response.data?.campaign!!.isNotEmpty()
                    ) {
                        isFailure = false
                        Log.d(TAG, "requestDGAFServerAttr-$retryCount onSuccess: ${response.data?.mediaSource} ${response.data?.campaign}")
                        val map: MutableMap<String, Any> = HashMap()
                        map["media_source"] = response.data?.mediaSource!!
                        map["campaign"] = response.data?.campaign!!
                        // Writing both keys makes the check in onConversionDataSuccess false on
                        // later callbacks, so no further server requests follow.
                        setServerData(map)

                        // Listeners are told a second time, now with the server values merged over
                        // the SDK ones.
                        conversionListeners.notifyListeners {
                            if (it is DGAFConversionListener) {
                                it.onAFConversionSuccess(mergeData())
                            }
                        }

                    } else {
                        isFailure = true
                    }

                    if (isFailure) {
                        Log.e(TAG, "requestDGAFServerAttr-$retryCount onError: ${response.errorMsg}")
                        requestRetryDGAFServerAttr(retryCount + 1, false)
                    }
                }

                override fun onError(e: Throwable) {
                    Log.e(TAG, "requestDGAFServerAttr-$retryCount onError: ${e.message}")
                    UserPrefs.setIntegerForKey(RETRY_COUNT, retryCount + 1)
                    requestRetryDGAFServerAttr(retryCount + 1, false)
                }
            }
        )
    }

    /**
     * Map plus lets the right side win, so if both sources hold campaign, the server's value is
     * the one returned.
     */
    internal fun mergeData(): MutableMap<String, Any> {
        return (toMap(sdkConversionData) + toMap(serverConversionData)).toMutableMap()
    }

    /**
     * Preference keys shared by all stored state; renaming any of them loses the value saved under
     * the old key.
     */
    companion object {
        const val TAG = "DGAppsFlyer"
        private const val CONVERSION_DATA_KEY = "DGAppsFlyer_conversion_data"
        private const val SERVER_DATA_KEY = "DGAppsFlyer_server_data"
        private const val DMA_KEY = "DGAppsFlyer_DMA_ConsentStatus"
        private const val USER_ID = "DGAppsFlyer_user_id"
        private const val ENABLE_KEY = "DGAppsFlyer_Enable"
        private const val RETRY_COUNT = "DGAppsFlyer_retry_count"
    }

}
