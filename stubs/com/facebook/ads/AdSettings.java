// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): privacy and debug settings, logged.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    private static final String TAG = "AdSettings";

    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    public static void setDataProcessingOptions(String[] options) {
        Log.i(TAG, "data processing options " + Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.i(TAG, "data processing options " + Arrays.toString(options) + " " + country + "/" + state);
    }

    /**
     * Only logs; in the SDK, test mode makes placements serve test ads.
     */
    public static void setTestMode(boolean testMode) {
        Log.i(TAG, "test mode " + testMode);
    }

    public static void turnOnSDKDebugger(Context context) {
        Log.i(TAG, "SDK debugger on");
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
        Log.i(TAG, "integration error mode " + mode);
    }
}
