package com.melteno.iap.googleplay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.melteno.billing.UnityIap;
import com.melteno.common.DGLog;

/**
 * The Google Play billing backend: connects to the store and reports to UnityIap.
 */
public class UnityIapImpl implements BillingClientStateListener {
    private static final String TAG = "UnityIapImpl";

    public void init(Activity activity) {
        BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .build()
                .startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!ok) {
            DGLog.w(TAG, "billing setup failed: " + billingResult.getDebugMessage());
        }
        UnityIap.getInstance().onIapSetupDidFinish(ok);
    }

    @Override
    public void onBillingServiceDisconnected() {
        UnityIap.getInstance().onIapSetupDidFinish(false);
    }
}
