/*
 * Listeners implement this, and so does UnityIap, so that a backend can report to it.
 */
package com.melteno.billing;

/** What the in-app billing reports about setup, the product list and each purchase. */
public interface UnityIapCallback {
    void onIapSetupDidFinish(boolean success);

    void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skuDetails);

    void onIapQuerySkuDetailDidFail(String errorMessage);

    void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases);

    void onIapPurchaseDidStart(String sku, IUnitySkuDetails skuDetails);

    void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails);

    /**
     * A failure carries both a text and a UnityBillingError with the backend's response code.
     */
    void onIapPurchaseDidFail(String sku, IUnitySkuDetails skuDetails, String errorMessage, UnityBillingError error);

    void onIapPurchaseDidRevoke(IUnityPurchase purchase);
}
