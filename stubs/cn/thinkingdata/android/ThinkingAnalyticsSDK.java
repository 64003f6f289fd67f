/*
 * Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android): one instance for each app id.
 * It keeps what it is given (events with their super and preset properties merged, user property
 * operations, super properties, account and distinct ids) as records waiting for upload, and logs
 * each under the tag "ThinkingAnalyticsSDK" as "[appId] <type> <name> <properties>". flush() hands
 * the waiting records over; there is no collection server here, so they are logged and dropped.
 * Only the members that the project calls.
 */
package cn.thinkingdata.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_END,
        APP_CRASH
    }

    public interface AutoTrackEventListener {
        JSONObject eventCallback(AutoTrackEventType eventType, JSONObject properties);
    }

    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final String KEY_DISTINCT_ID = "distinct_id";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_INSTALLED = "app_install_tracked";

    private static final Map<String, ThinkingAnalyticsSDK> sInstances = new HashMap<>();
    private static boolean sTrackLog = false;

    private final TDConfig mConfig;
    private final SharedPreferences mPrefs;
    private final JSONObject mSuperProperties = new JSONObject();
    private final List<JSONObject> mRecords = new ArrayList<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        mConfig = config;
        mPrefs = config.mContext.getSharedPreferences("thinkingdata_" + config.mAppId, Context.MODE_PRIVATE);
        if (!mPrefs.contains(KEY_DISTINCT_ID)) {
            mPrefs.edit().putString(KEY_DISTINCT_ID, UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * With the log off, records are still logged, at debug level instead of info.
     */
    public static void enableTrackLog(boolean enable) {
        // In the ThinkingData SDK this switch turns its log output on or off; here records are
        // logged either way.
        sTrackLog = enable;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = sInstances.get(config.mAppId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            sInstances.put(config.mAppId, instance);
            instance.log("init", config.mServerUrl + " mode=" + config.mMode);
        }
        return instance;
    }

    /**
     * No time server is reached here; event times come from the device clock.
     */
    public static void calibrateTimeWithNtp(String ntpServer) {
        Log.i(TAG, "calibrateTimeWithNtp " + ntpServer + ": device clock kept");
    }

    /**
     * APP_INSTALL is tracked once per install, APP_END when the last started activity stops and
     * APP_CRASH from an uncaught exception; the listener may change each event's properties.
     */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList, AutoTrackEventListener eventListener) {
        log("enableAutoTrack", eventTypeList.toString());
        if (eventTypeList.contains(AutoTrackEventType.APP_INSTALL) && !mPrefs.getBoolean(KEY_INSTALLED, false)) {
            mPrefs.edit().putBoolean(KEY_INSTALLED, true).apply();
            autoTrack(AutoTrackEventType.APP_INSTALL, "ta_app_install", eventListener);
        }
        if (eventTypeList.contains(AutoTrackEventType.APP_END) && mConfig.mContext instanceof Application) {
            ((Application) mConfig.mContext).registerActivityLifecycleCallbacks(new EndTracker(eventListener));
        }
        if (eventTypeList.contains(AutoTrackEventType.APP_CRASH)) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                autoTrack(AutoTrackEventType.APP_CRASH, "ta_app_crash", eventListener);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    private void autoTrack(AutoTrackEventType type, String eventName, AutoTrackEventListener eventListener) {
        JSONObject properties = new JSONObject();
        JSONObject changed = eventListener != null ? eventListener.eventCallback(type, properties) : null;
        track(eventName, changed != null ? changed : properties);
    }

    public void track(String eventName, JSONObject properties) {
        record("track", eventName, null, null, properties);
    }

    public void track(ThinkingAnalyticsEvent event) {
        record(event.getType(), event.mEventName, event.getIdKey(), event.getId(this), event.mProperties);
    }

    public TDPresetProperties getPresetProperties() {
        JSONObject preset = new JSONObject();
        try {
            preset.put("#os", "Android");
            preset.put("#os_version", Build.VERSION.RELEASE);
            preset.put("#device_model", Build.MODEL);
            preset.put("#manufacturer", Build.MANUFACTURER);
            preset.put("#device_id", getDeviceId());
            preset.put("#bundle_id", mConfig.mContext.getPackageName());
            PackageInfo info = mConfig.mContext.getPackageManager().getPackageInfo(mConfig.mContext.getPackageName(), 0);
            preset.put("#app_version", info.versionName);
        } catch (Exception e) {
            Log.w(TAG, "preset properties: " + e);
        }
        return new TDPresetProperties(preset);
    }

    public void user_set(JSONObject properties) {
        record("user_set", null, null, null, properties);
    }

    public void user_add(JSONObject properties) {
        record("user_add", null, null, null, properties);
    }

    public void user_unset(String... properties) {
        JSONObject unset = new JSONObject();
        try {
            for (String property : properties) {
                unset.put(property, 0);
            }
        } catch (JSONException e) {
            Log.w(TAG, "user_unset: " + e);
        }
        record("user_unset", null, null, null, unset);
    }

    public void user_append(JSONObject properties) {
        record("user_append", null, null, null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, null, null, properties);
    }

    public void user_delete() {
        record("user_del", null, null, null, new JSONObject());
    }

    public synchronized JSONObject getSuperProperties() {
        return copy(mSuperProperties);
    }

    public synchronized void setSuperProperties(JSONObject superProperties) {
        if (superProperties == null) {
            return;
        }
        merge(mSuperProperties, superProperties);
        log("setSuperProperties", mSuperProperties.toString());
    }

    public synchronized void unsetSuperProperty(String superPropertyName) {
        mSuperProperties.remove(superPropertyName);
        log("unsetSuperProperty", superPropertyName);
    }

    public synchronized void clearSuperProperties() {
        Iterator<String> keys = mSuperProperties.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
        log("clearSuperProperties", "");
    }

    /**
     * ANDROID_ID when the device has one, else a random id kept for the install.
     */
    public String getDeviceId() {
        String deviceId = mPrefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(mConfig.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            mPrefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getDistinctId() {
        return mPrefs.getString(KEY_DISTINCT_ID, null);
    }

    public void login(String loginId) {
        mPrefs.edit().putString(KEY_ACCOUNT_ID, loginId).apply();
        log("login", loginId);
    }

    public void logout() {
        mPrefs.edit().remove(KEY_ACCOUNT_ID).apply();
        log("logout", "");
    }

    public synchronized void flush() {
        log("flush", mRecords.size() + " records for " + mConfig.mServerUrl + ", no upload");
        mRecords.clear();
    }

    private synchronized void record(String type, String eventName, String idKey, String id, JSONObject properties) {
        JSONObject props = new JSONObject();
        try {
            if (eventName != null) {
                merge(props, getPresetProperties().toEventPresetProperties());
                merge(props, mSuperProperties);
            }
            if (properties != null) {
                merge(props, properties);
            }
            JSONObject data = new JSONObject();
            data.put("#type", type);
            data.put("#time", System.currentTimeMillis());
            data.put("#distinct_id", getDistinctId());
            data.put("#account_id", mPrefs.getString(KEY_ACCOUNT_ID, null));
            data.put("#event_name", eventName);
            if (idKey != null) {
                data.put(idKey, id);
            }
            data.put("properties", props);
            mRecords.add(data);
        } catch (JSONException e) {
            Log.w(TAG, type + " dropped: " + e);
            return;
        }
        log(eventName != null ? type + " " + eventName : type, props.toString());
    }

    private void log(String what, String detail) {
        Log.println(sTrackLog ? Log.INFO : Log.DEBUG, TAG, "[" + mConfig.mAppId + "] " + what + " " + detail);
    }

    private static void merge(JSONObject into, JSONObject from) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                into.put(key, from.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Tracks ta_app_end when the number of started activities drops to zero.
     */
    private class EndTracker implements Application.ActivityLifecycleCallbacks {
        private final AutoTrackEventListener mListener;
        private int mStarted = 0;

        EndTracker(AutoTrackEventListener listener) {
            mListener = listener;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStarted++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--mStarted <= 0) {
                mStarted = 0;
                autoTrack(AutoTrackEventType.APP_END, "ta_app_end", mListener);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
