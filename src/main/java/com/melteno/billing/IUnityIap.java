/*
 * Implemented by a billing backend and installed with UnityIap.setImpl.
 */
package com.melteno.billing;

/** The billing backend that UnityIap forwards the game's calls to; it answers through UnityIapCallback. */
public interface IUnityIap {
    void querySkuDetails(String[] skus);

    void purchase(String sku);
}
