// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): SDK start-up.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    private static boolean sInitialized = false;

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static void initialize(Context context) {
        // Ready at once here; the SDK initializes asynchronously.
        sInitialized = true;
        Log.i("AudienceNetworkAds", "initialized for " + context.getPackageName());
    }
}
