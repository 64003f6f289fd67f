/*
 * Listens to the Unity billing callbacks and acts only on a finished purchase, reporting its
 * revenue once to both attribution SDKs; every other callback does nothing.
 */
package com.melteno.engage.growth.app

import com.melteno.billing.IUnityPurchase
import com.melteno.billing.IUnitySkuDetails
import com.melteno.billing.UnityBillingError
import com.melteno.billing.UnityIapCallback
import com.melteno.common.DGLog
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust

/**
 * Reports each finished purchase once, by its order id, as iap_revenue to Adjust and AppsFlyer.
 */
internal class BillingListener : UnityIapCallback {
    private companion object {
        const val kIapEventName = "iap_revenue"
    }

    override fun onIapPurchaseDidFinish(purchase: IUnityPurchase, skuDetails: IUnitySkuDetails?) {
        val orderId = purchase.orderId
        // Without a price or an order id there is nothing to report or to deduplicate by.
        if (skuDetails == null || orderId.isNullOrEmpty() || GrowthApp.isRecord(orderId)) return
        // The order id is recorded before sending, so a later callback for the same order is
        // skipped even if this send does not go through.
        GrowthApp.recordOrderId(orderId)
        // priceAmountMicros is in millionths of the currency unit, so 1990000 micros with quantity
        // 2 gives 3.98.
        val revenue = skuDetails.priceAmountMicros / 1_000_000.0 * purchase.quantity
        val currency = skuDetails.priceCurrencyCode
        DGLog.i(GrowthApp.TAG, "track $kIapEventName: $revenue $currency order=$orderId")
        // Adjust receives the event only when a token is configured for iap_revenue, together with
        // the order id. AppsFlyer always receives it, with null as the last argument.
        val eventToken = UnityAdjust.getEventTokenByName(kIapEventName)
        if (!eventToken.isNullOrEmpty()) {
            UnityAdjust.adjustTrackEventRevenue(eventToken, revenue, currency, orderId)
        }
        UnityAppsFlyer.logRevenueEvent(kIapEventName, revenue, currency, null)
    }

    override fun onIapSetupDidFinish(success: Boolean) = Unit
    override fun onIapQuerySkuDetailDidSucceed(skuDetails: Array<IUnitySkuDetails>?) = Unit
    override fun onIapQuerySkuDetailDidFail(errorMessage: String?) = Unit
    override fun onIapSubscriptionDidUpdate(purchases: Array<IUnityPurchase>?) = Unit
    override fun onIapPurchaseDidStart(sku: String?, skuDetails: IUnitySkuDetails?) = Unit
    override fun onIapPurchaseDidFail(
        sku: String?, skuDetails: IUnitySkuDetails?, errorMessage: String?, error: UnityBillingError?
    ) = Unit
    override fun onIapPurchaseDidRevoke(purchase: IUnityPurchase?) = Unit
}
