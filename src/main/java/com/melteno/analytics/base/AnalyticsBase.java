/*
 * Declares what every analytics back end must implement, from event tracking through user and
 * super properties, identity and crash reporting. The log and debug flags live in this base so
 * that callers set them the same way on any back end. Subclasses read the flags through isLog and
 * isDebug; nothing here acts on them.
 */
package com.melteno.analytics.base;

import org.json.JSONObject;

/**
 * Common surface of the analytics back ends (ThinkingData, Firebase). Holds the log and debug
 * flags that each back end reads.
 */
public abstract class AnalyticsBase {

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mIsLog = false;
    private boolean mIsDebug = false;

    public void setLog(boolean isLog) {
        mIsLog = isLog;
    }

    public boolean isLog() {
        return mIsLog;
    }

    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public boolean isDebug() {
        return mIsDebug;
    }

    public abstract void track(String eventName, JSONObject properties);

    public abstract void clearUserProperty();

    /**
     * Takes the names of the properties to remove as varargs, so none, one or many can be passed.
     */
    public abstract void unsetUserProperty(String... properties);

    public abstract JSONObject getUserProperty();

    public abstract void setUserProperty(JSONObject properties);

    public abstract void setOnceUserProperty(JSONObject properties);

    public abstract JSONObject getSuperProperty();

    public abstract void clearSuperProperty();

    public abstract void unsetSuperProperty(String... properties);

    public abstract void setSuperProperty(JSONObject properties);

    public abstract String getDeviceId();

    public abstract void login(String accountId);

    public abstract void logout();

    public abstract String getGuestId();

    public abstract String getAccountId();

    public abstract void recordException(String message);

    public abstract void recordException(Throwable throwable);

    public abstract void setCrashlyticsCustomKey(String key, String value);
}
