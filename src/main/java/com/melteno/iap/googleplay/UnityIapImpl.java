/*
 * init builds the billing client, starts the connection with this object as the state listener,
 * and registers itself with UnityIap. The setup result and any later disconnect are both reported
 * to UnityIap as the setup outcome. querySkuDetails and purchase both go through query. Every
 * SKU's details received are cached by remember, so later purchase reports can carry the price. A
 * purchase reports its start, queries its SKU again, launches the flow, and on any failure reports
 * it and shows an error dialog.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melteno.billing.IUnityIap;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.common.DGLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Google Play billing backend: connects to the store, answers the game's calls through
 * UnityIap and reports to it.
 */
public class UnityIapImpl implements BillingClientStateListener, IUnityIap {
    private static final String TAG = "UnityIapImpl";

    /**
     * Set only by init, so init must run before any other call.
     */
    private Activity activity;
    private BillingClient billingClient;
    /** The details of each SKU the store has answered for, which a purchase reports with. */
    private final Map<String, IUnitySkuDetails> skuDetails = new HashMap<>();

    public void init(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
        UnityIap.getInstance().setImpl(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only OK counts as success; any other code is logged and then reported as false.
        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!ok) {
            DGLog.w(TAG, "billing setup failed: " + billingResult.getDebugMessage());
        }
        UnityIap.getInstance().onIapSetupDidFinish(ok);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection is reported to UnityIap the same way as a failed setup.
        UnityIap.getInstance().onIapSetupDidFinish(false);
    }

    @Override
    public void querySkuDetails(String[] skus) {
        query(skus, (billingResult, list) -> {
            // A null list counts as failure even when the code is OK.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                UnityIap.getInstance().onIapQuerySkuDetailDidFail(billingResult.getDebugMessage());
                return;
            }
            // The array keeps the store's order, and each entry is also cached for later
            // purchases.
            IUnitySkuDetails[] details = new IUnitySkuDetails[list.size()];
            for (int i = 0; i < details.length; i++) {
                details[i] = remember(list.get(i));
            }
            UnityIap.getInstance().onIapQuerySkuDetailDidSucceed(details);
        });
    }

    /** The store's purchase screen needs the SKU's details, so they are asked for first. */
    @Override
    public void purchase(String sku) {
        // Runs on the UI thread. The start report uses cached details, which are null if this SKU
        // has never been queried.
        activity.runOnUiThread(() -> {
            UnityIap.getInstance().onIapPurchaseDidStart(sku, skuDetails.get(sku));
            query(new String[]{sku}, (billingResult, list) -> {
                int code = billingResult.getResponseCode();
                String message = billingResult.getDebugMessage();
                // OK with no details means the store does not know the SKU. This is turned into
                // ITEM_UNAVAILABLE with its own message, so it is reported as a failure.
                if (code == BillingClient.BillingResponseCode.OK && (list == null || list.isEmpty())) {
                    code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                    message = "unknown sku " + sku;
                } else if (code == BillingClient.BillingResponseCode.OK) {
                    // The first match is cached and used for the flow. The launch result replaces
                    // the query's code, so a failed launch is also reported.
                    remember(list.get(0));
                    BillingResult launched = billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                    code = launched.getResponseCode();
                    message = launched.getDebugMessage();
                }
                // Any non-OK code, from the query or the launch, reports failure with the cached
                // details (possibly null) and shows the error dialog. OK means the flow started,
                // and nothing is reported here.
                if (code != BillingClient.BillingResponseCode.OK) {
                    UnityIap.getInstance().onIapPurchaseDidFail(sku, skuDetails.get(sku), message,
                            new UnityBillingError(code, message));
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.dlg_iab_error_title)
                            .setMessage(R.string.dlg_iab_error_tips)
                            .setPositiveButton(R.string.dlg_iab_bt_ok, null)
                            .show();
                }
            });
        });
    }

    /**
     * Always asks for in-app product details, for the given SKU ids in order.
     */
    private void query(String[] skus, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus))
                .setType(BillingClient.SkuType.INAPP)
                .build(), listener);
    }

    /**
     * The wrapper reads through to SkuDetails. It is cached under the SKU id, so a later answer
     * for the same SKU replaces the earlier one.
     */
    private IUnitySkuDetails remember(SkuDetails details) {
        IUnitySkuDetails unityDetails = new IUnitySkuDetails() {
            @Override
            public long getPriceAmountMicros() {
                return details.getPriceAmountMicros();
            }

            @Override
            public String getPriceCurrencyCode() {
                return details.getPriceCurrencyCode();
            }
        };
        skuDetails.put(details.getSku(), unityDetails);
        return unityDetails;
    }
}
