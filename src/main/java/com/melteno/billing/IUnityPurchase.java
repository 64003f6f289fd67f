/*
 * Read-only view of one purchase, passed through UnityIap's callbacks.
 */
package com.melteno.billing;

/** A purchase as the billing backend reports it. */
public interface IUnityPurchase {
    String getSku();

    String getOrderId();

    int getQuantity();

    boolean isTestOrder();
}
