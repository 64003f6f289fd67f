package com.cocos2d.melteno.template;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;

/**
 * Static Firebase facade for the game and the SDK. Calls are dropped while no implementation is
 * set.
 */
public class UnityFirebase {

    private static IUnityFirebase sImpl;

    public static void setImpl(IUnityFirebase impl) {
        sImpl = impl;
    }

    public static void logEvent(String event, Bundle params) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logEvent(event, params);
        }
    }

    public static void setUserProperty(String key, String value) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setUserProperty(key, value);
        }
    }

    public static void setSuperProperty(JSONObject superProperties) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setSuperProperty(superProperties);
        }
    }

    public static void recordException(Throwable throwable) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.recordException(throwable);
        }
    }

    public static void crashlyticsLog(String message) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.crashlyticsLog(message);
        }
    }

    public static void setCrashlyticsCustomKey(String key, String value) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setCrashlyticsCustomKey(key, value);
        }
    }

    public static void setCrashlyticsCustomKeys(Map<String, String> params) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setCrashlyticsCustomKeys(params);
        }
    }

    public static void logAdImpressionEvent(double eCPM, String currency, String adPlatform, String adFormat,
                                            String placementId, String mediation, String extraEventName) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logAdImpressionEvent(eCPM, currency, adPlatform, adFormat, placementId, mediation, extraEventName);
        }
    }
}
