// Stand-in for Amazon Publisher Services: the SDK's registration with the app key.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    private final String appKey;
    private final Context context;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context.getApplicationContext();
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey, context);
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    static synchronized Context getContext() {
        return instance == null ? null : instance.context;
    }
}
