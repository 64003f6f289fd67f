/*
 * Lets code with no handle on the Firebase implementation send analytics, attribution, ad-revenue
 * and crash data through static methods that all forward to the single IUnityFirebase held in
 * sImpl. Every method follows the same steps: read sImpl once into a local, skip if it is null,
 * and pass the arguments on unchanged. Nothing is queued, so events sent before setImpl are lost,
 * and setImpl can be called again to swap the target or with null to stop forwarding.
 */
package com.cocos2d.melteno.template;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;

/**
 * Static Firebase facade for the game and the SDK. Calls are dropped while no implementation is
 * set.
 */
public class UnityFirebase {

    /**
     * Shared by every static method; each reads it once per call.
     */
    private static IUnityFirebase sImpl;

    public static void setImpl(IUnityFirebase impl) {
        // Takes effect for calls that start after it; a call already past its read of sImpl keeps
        // the old implementation.
        sImpl = impl;
    }

    public static void logEvent(String event, Bundle params) {
        // The field is copied into a local so the null check and the call use the same object,
        // even if setImpl(null) runs in between.
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logEvent(event, params);
        }
    }

    public static void setUserProperty(String key, String value) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            // Single key-value form; the JSON overload further down sets several properties in one
            // call.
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
            // Both exception forms are forwarded as given; nothing here turns a message into a
            // Throwable or the other way round.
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
            // The seven values keep their positions, so callers must pass platform, format,
            // placement and mediation in the interface's order.
            impl.logAdImpressionEvent(eCPM, currency, adPlatform, adFormat, placementId, mediation, extraEventName);
        }
    }

    public static void login(String guestId) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            // login and logout only forward; no user state is kept in this class.
            impl.login(guestId);
        }
    }

    public static void logout() {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logout();
        }
    }

    public static void logRevenueEvent(String tag, double value, String currency) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logRevenueEvent(tag, value, currency);
        }
    }

    public static void track(String eventName, JSONObject props) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.track(eventName, props);
        }
    }

    public static void analyticsLogEvent(String event, String params) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.analyticsLogEvent(event, params);
        }
    }

    public static void setUserProperty(JSONObject properties) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setUserProperty(properties);
        }
    }

    public static void setSuperProperty(String superProperty) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            // The string is passed on as is; no JSON parsing happens here.
            impl.setSuperProperty(superProperty);
        }
    }

    public static void recordException(String message) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.recordException(message);
        }
    }

    public static void property(JSONObject props) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.property(props);
        }
    }

    public static void setAttribution(String guestID, String network, String campaign, String adgroup,
                                      String creative, String trackerName, String clickLabel) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.setAttribution(guestID, network, campaign, adgroup, creative, trackerName, clickLabel);
        }
    }

    public static void logAdRevenuesSplitEvent(double eCPM, String currency) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            // No split or conversion of the eCPM happens in this class.
            impl.logAdRevenuesSplitEvent(eCPM, currency);
        }
    }

    public static void logAdEcpmEvent(double eCPM, String currency, String adPlatform, String adFormat,
                                      String currentLevelId) {
        IUnityFirebase impl = sImpl;
        if (impl != null) {
            impl.logAdEcpmEvent(eCPM, currency, adPlatform, adFormat, currentLevelId);
        }
    }
}
