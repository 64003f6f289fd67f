/*
 * The single instance is made when the class loads, and the constructor is private, so all
 * backends and listeners meet at getInstance(). Requests and reports travel separate paths: impl
 * receives requests, while reports reach listeners whether or not impl is set.
 */
package com.melteno.billing;

import com.melteno.common.Event;

/**
 * The game's billing hub. The game's calls go to the backend set with {@link #setImpl} (dropped while
 * none is set); the backend reports to {@link #getInstance()} as a {@link UnityIapCallback}, and
 * every added callback hears each report.
 */
public class UnityIap implements UnityIapCallback {
    private static final UnityIap INSTANCE = new UnityIap();

    /**
     * Event ignores null and repeated callbacks, and it allows callbacks to be added during a
     * notification.
     */
    private final Event<UnityIapCallback> callbacks = new Event<>();
    /**
     * Can be replaced or cleared at any time, and each request uses whatever backend is set at
     * that moment.
     */
    private IUnityIap impl;

    private UnityIap() {}

    public static UnityIap getInstance() {
        return INSTANCE;
    }

    public void addCallback(UnityIapCallback callback) {
        callbacks.addListener(callback);
    }

    public void setImpl(IUnityIap impl) {
        this.impl = impl;
    }

    public void querySkuDetails(String[] skus) {
        // With no backend the request is dropped and no callback fires, so listeners hear of no
        // failure either.
        if (impl != null) {
            impl.querySkuDetails(skus);
        }
    }

    public void purchase(String sku) {
        if (impl != null) {
            impl.purchase(sku);
        }
    }

    @Override
    public void onIapSetupDidFinish(boolean success) {
        // Each report passes the same argument objects, arrays included, to every callback.
        callbacks.notifyListeners(c -> c.onIapSetupDidFinish(success));
    }

    @Override
    public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skuDetails) {
        callbacks.notifyListeners(c -> c.onIapQuerySkuDetailDidSucceed(skuDetails));
    }

    @Override
    public void onIapQuerySkuDetailDidFail(String errorMessage) {
        callbacks.notifyListeners(c -> c.onIapQuerySkuDetailDidFail(errorMessage));
    }

    @Override
    public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {
        callbacks.notifyListeners(c -> c.onIapSubscriptionDidUpdate(purchases));
    }

    @Override
    public void onIapPurchaseDidStart(String sku, IUnitySkuDetails skuDetails) {
        callbacks.notifyListeners(c -> c.onIapPurchaseDidStart(sku, skuDetails));
    }

    @Override
    public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails) {
        callbacks.notifyListeners(c -> c.onIapPurchaseDidFinish(purchase, skuDetails));
    }

    @Override
    public void onIapPurchaseDidFail(String sku, IUnitySkuDetails skuDetails, String errorMessage, UnityBillingError error) {
        callbacks.notifyListeners(c -> c.onIapPurchaseDidFail(sku, skuDetails, errorMessage, error));
    }

    @Override
    public void onIapPurchaseDidRevoke(IUnityPurchase purchase) {
        callbacks.notifyListeners(c -> c.onIapPurchaseDidRevoke(purchase));
    }
}
