/*
 * Read-only price of one product, passed through UnityIap's callbacks alongside purchases.
 */
package com.melteno.billing;

/** A product's price as the billing backend reports it. */
public interface IUnitySkuDetails {
    /** Price in millionths of the currency unit, e.g. 4990000 for 4.99. */
    long getPriceAmountMicros();

    String getPriceCurrencyCode();
}
