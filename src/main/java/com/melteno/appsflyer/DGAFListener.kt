/*
 * Contract for the attribution and event-tracking service. It covers setup from a DGAFSetting,
 * start-up, consent, listener registration for conversion data and events, user identifiers, and
 * event, revenue and ad revenue logging. Event and revenue calls take their params as a
 * JSONObject, while the cross-promotion calls take string maps.
 */
package com.melteno.appsflyer

import android.content.Context

import org.json.JSONObject

interface DGAFListener {
    fun getStatus(): DGAFStatus

    fun init(context: Context, settings: DGAFSetting)

    //是否处于调试模式
    fun isDebug(): Boolean

    /**
     * Kept only for existing callers; the replacement named in the annotation takes no context.
     */
    @Deprecated("Use start() instead", ReplaceWith("start()"))
    fun start(context: Context)

    /**
     * The handler is nullable; when it is given, it receives an error code and a message.
     */
    fun start(context: Context, handler: ((errorCode: Int, errorMessage: String) -> Unit)?)

    fun start()

    fun setEnable(isEnable: Boolean)

    fun disableRequestServer()

    fun setAdditionalData(data: JSONObject)

    fun registerConversionDataListener(listener: DGAFConversionListener)

    fun unregisterConversionDataListener(listener: DGAFConversionListener)

    fun registerEventListener(listener: DGAFEventListener)

    fun unregisterEventListener(listener: DGAFEventListener)

    fun isOrganic(): Boolean

    fun updateUninstallToken(token: String)

    fun getConversionData(): JSONObject?

    fun getDMAConsentStatus(): DMAStatus

    /**
     * Takes the two DMA consent choices separately; consentDMANoGDPR below takes no arguments.
     */
    fun consentDMA(
        dataUsage: Boolean,
        adsPersonalization: Boolean
    )

    fun consentDMANoGDPR()

    fun setEventDataSource(dataSource: DGAFEventDataSource)

    fun logEvent(eventName: String, params: JSONObject?)

    /**
     * 归因id
     */
    fun getAttributionId(): String?

    fun setCustomerUserId(userId: String)

    fun getCustomerUserId(): String

    fun getAppsFlyerUID(): String?

    fun logCrossPromoteImpression(appId: String, campaign: String, params: Map<String, String?>?)

    fun logAndOpenStore(appId: String, campaign: String, params: Map<String, String?>?)

    /**
     * Unlike logAdRevenue, this call lets the caller choose the event name.
     */
    fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: JSONObject?)

    /**
     * 广告收益统计
     */
    fun logAdRevenue(
        revenue: Double,
        currency: String,
        platform: String,
        mediation: String,
        adType: String,
        adUnit: String,
        adNetworkUnitId: String,
        adToken: String?,
        extraParams: JSONObject?
    )

}
