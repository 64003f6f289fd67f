package com.melteno.columbusadapter.columbus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.columbusadapter.ColumbusHelper;
import com.melteno.googlead.common.utils.DGAdLog;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

/**
 * Base adapter providing SDK initialization against the Columbus SDK.
 *
 * <p>Extends {@link MaxBasicAdapter} and adds:
 * <ul>
 *   <li>Synchronized SDK initialization (thread-safe, idempotent)</li>
 *   <li>App ID format parsing ({@code <appId>#<appKey>})</li>
 *   <li>GDPR consent forwarding to {@link AdGlobalSdk}</li>
 * </ul>
 *
 * <p>The {@link #initialized} flag and {@link #INIT_LOCK} object are process-wide so that
 * all adapter instances share the same SDK initialization state.
 */
public abstract class MaxColumbusBasicAdapter extends MaxBasicAdapter {

    /**
     * Shared by every adapter instance in the process, so the SDK is set up at most once. volatile
     * lets the unlocked check below see a write made under the lock.
     */
    private static volatile boolean initialized = false;
    private static final Object INIT_LOCK = new Object();

    /**
     * Creates a new adapter instance.
     *
     * @param sdk the parent {@link AppLovinSdk} instance
     */
    public MaxColumbusBasicAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Initializes the Columbus SDK using the provided parameters and calls the completion
     * listener with the result.
     *
     * <p>If the SDK is already initialized, the completion listener is invoked immediately
     * with {@code INITIALIZED_SUCCESS}.
     *
     * @param parameters the initialization parameters containing the {@code app_id} server
     *                    parameter ({@code <appId>#<appKey>} format) and GDPR consent
     * @param activity   the hosting activity (may be {@code null})
     * @param listener   callback to notify when initialization is complete
     */
    @Override
    public void initialize(
            MaxAdapterInitializationParameters parameters,
            Activity activity,
            MaxAdapter.OnCompletionListener listener) {
        String unitId = getUnitId(parameters);
        DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize, unitId = " + unitId);

        // Fast path without the lock once any earlier call has succeeded.
        if (initialized) {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
            return;
        }

        String error;
        // Second check under the lock: a caller that waited while another thread succeeded reports
        // success without running initializeSdk again.
        synchronized (INIT_LOCK) {
            if (initialized) {
                error = null;
            } else {
                error = initializeSdk(parameters, activity);
                // A failed attempt leaves initialized false, so the next initialize call tries
                // again.
                initialized = TextUtils.isEmpty(error);
            }
        }

        if (TextUtils.isEmpty(error)) {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        } else {
            DGAdLog.INSTANCE.e("ColumbusAdapter", "initialize failed: " + error);
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error);
        }
    }

    /**
     * Initializes the Columbus SDK synchronously using data from the parameters.
     * Called from within the {@code INIT_LOCK} synchronized block.
     *
     * @return {@code null} on success, otherwise an error message
     */
    private String initializeSdk(MaxAdapterInitializationParameters parameters, Activity activity) {
        // Runs on every attempt, before any parameter check, including attempts that then fail.
        ColumbusHelper.INSTANCE.init();

        // Set GDPR consent before initialization
        if (parameters != null && parameters.hasUserConsent() != null) {
            AdGlobalSdk.setGDPRConsent(parameters.hasUserConsent());
        }

        if (parameters == null) {
            return "No initialization parameters provided";
        }

        // The application context is used, so a null activity fails initialization.
        Context context = (activity != null) ? activity.getApplicationContext() : null;
        if (context == null) {
            return "No context provided";
        }

        Bundle serverParameters = parameters.getServerParameters();
        if (serverParameters == null) {
            return "No server parameters provided";
        }

        String appId = serverParameters.getString("app_id");
        if (TextUtils.isEmpty(appId)) {
            return "Missing app_id";
        }
        DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize, has app_id = " + !TextUtils.isEmpty(appId));

        // Parse the app_id format: "<appId>#<appKey>"
        String[] ids = appId.split("#", 2);
        if (ids.length != 2) {
            return "Invalid app_id format";
        }

        String sdkAppId = ids[0];
        String sdkAppKey = ids[1];

        // Catches "#key" and "id#", where one part is empty.
        if (TextUtils.isEmpty(sdkAppId) || TextUtils.isEmpty(sdkAppKey)) {
            return "Invalid app_id format";
        }

        try {
            AdGlobalSdk.initialize(context, sdkAppId, sdkAppKey);
            DGAdLog.INSTANCE.i("ColumbusAdapter", "initialize success, unitId = " + getUnitId(parameters));
            return null;
        } catch (Throwable th) {
            DGAdLog.INSTANCE.e("ColumbusAdapter", "initialize exception " + th);
            // Falls back to the class name when the throwable has no message.
            return th.getMessage() != null ? th.getMessage() : th.getClass().getSimpleName();
        }
    }

    /**
     * Returns the version of the Columbus SDK.
     *
     * @return SDK version string
     */
    @Override
    public String getSdkVersion() {
        return AdGlobalSdk.getColumbusVersion();
    }
}
