/*
 * Bridges app code to a native event-tracking engine. init resolves the app id, server address and
 * app version from the config and starts the native side, then sets super properties in three
 * passes: device defaults, values from FGHelper that need a main activity, and the set saved in
 * FGUserDefault, in that order. track and flush re-read network type and carrier before handing
 * work to native code, and controlTrack adds a gate from the ServerControl given to setController.
 * All state sits in static fields, and both property refreshers return early until init has stored
 * the context. Native code calls back onNativeEventUploaded, which forwards the event to the
 * registered listener.
 */
package com.melteno.baselink.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.FGHelper;
import com.lanvavo.diguogameshow.FGUserDefault;
import com.melteno.common.AppContext;
import com.melteno.rate_control.ServerControl;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class BaseLinkAnalytics {

    public interface OnEventUploadListener {
        void onEventUploaded(String event, JSONObject properties);
    }

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkAnalytics] ";
    private static final String RELEASE_SERVER_URL = "https://ingest.example/event/add";
    private static final String TEST_SERVER_URL = "https://test-ingest.example/data-hub-ingest/event/add";
    /**
     * Keys in FGUserDefault: the first open time in milliseconds, whether app_install was already
     * sent, and the persistent super properties stored as one JSON string.
     */
    private static final String KEY_FIRST_OPEN_TIME = "baselink_analytics_first_open_time";
    private static final String KEY_APP_INSTALL_TRACKED = "baselink_app_install_tracked";
    private static final String KEY_PERSISTENT_SUPER_PROPERTIES = "baselink_persistent_super_properties";
    /**
     * Application context saved by init; while it is null, refreshRuntimeProperties and
     * refreshDeferredSuperProperties do nothing.
     */
    private static Context sAppContext;
    /**
     * Set by setOnEventUploadListener; while it is null, uploaded events are not reported back.
     */
    private static OnEventUploadListener sOnEventUploadListener;
    /**
     * Remote switch read by controlTrack; while it is null, every controlTrack call is dropped.
     */
    private static ServerControl sController;

    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("diguogameshow");
    }

    /**
     * flushBatchSize and flushInterval are passed straight from the config, with defaults of 50
     * and 60.
     */
    private static native void nativeInit(Context context, String serverUrl, String appId, String signKey,
                                   String appVersion, String sdkVersion, String deviceId,
                                   int flushBatchSize, int flushInterval, boolean debug);

    private static native void nativeTrack(String event, String propertiesJson);
    private static native void nativeLogin(String userId);
    private static native void nativeLogout();
    private static native void nativeUserSet(String propertiesJson);
    private static native void nativeSetSuperProperties(String propertiesJson);
    private static native void nativeClearSuperProperties();
    private static native void nativeFlush();
    private static native int nativeGetCachedEventCount();
    private static native void nativeSetEventReporter(IEventReporter reporter);

    public static void init(Context context, BaseLinkAnalyticsConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }

        // Keeps the application context rather than the caller's context, so the static field does
        // not hold on to an Activity.
        Context appContext = context.getApplicationContext();
        sAppContext = appContext;
        MeltenoGameShow.setContext(appContext);

        // Uses staAppId, or appId when staAppId is null or empty, or an empty string when both are
        // missing.
        String appId = config.getStaAppIdOrFallback();
        String serverUrl = resolveServerUrl(config);
        // A null or empty config.appVersion falls back to the package's versionName.
        String appVersion = TextUtils.isEmpty(config.appVersion) ? BaseLinkAnalyticsConfig.getAppVersion(appContext) : config.appVersion;
        // The native engine is started first, so the super-property calls that follow reach an
        // initialized engine.
        nativeInit(appContext, serverUrl, appId, config.signKey, appVersion, "3.0.11.fix3", config.deviceId, config.flushBatchSize, config.flushInterval, config.debugMode);
        // Order matters: defaults first, then deferred values, then the saved persistent set last,
        // so stored values are applied after the others.
        setSuperProperties(buildDefaultSuperProperties(appContext, config, appVersion));
        // Does nothing here unless a main activity is already registered; it can be called again
        // later once one exists.
        refreshDeferredSuperProperties();
        setSuperProperties(loadPersistentSuperProperties());
    }

    public static void setController(ServerControl controller) {
        sController = controller;
    }

    public static void track(String event, JSONObject properties) {
        // Network type and carrier are read again on each call, so every event carries the current
        // connection rather than the one seen at init.
        refreshRuntimeProperties();
        // Null properties are sent as an empty JSON object.
        nativeTrack(event, toJsonString(properties));
    }

    public static void track(String event) {
        track(event, null);
    }

    /**
     * Drops the event with only a debug log unless a controller is set, it is switched on and it
     * enables this event name; otherwise it behaves exactly like track.
     */
    public static void controlTrack(String event, JSONObject properties) {
        if (sController == null) {
            logDebug(PREFIX + " controlTrack == null " + event);
            return;
        }
        if (!sController.isOn()) {
            logDebug(PREFIX + " !sController.isOn() " + event);
            return;
        }
        if (!sController.isEventOnWithName(event)) {
            logDebug(PREFIX + " !isEventOnWithName " + event);
            return;
        }
        track(event, properties);
    }

    public static void controlTrack(String event) {
        controlTrack(event, null);
    }
 
    public static void sendInstallEvent(){
        // Seconds since the epoch, compared against the value from getAppInstallSecs.
        long currTime = System.currentTimeMillis() / 1000;
        long installTime = MeltenoSta.getAppInstallSecs();
        // Sends app_install at most once: only when never flagged and fewer than 3 seconds have
        // passed, e.g. install 1000 and now 1002 gives 2 and sends, while a run at 1003 or later
        // never sends.
        if ( !FGUserDefault.getBoolForKey(KEY_APP_INSTALL_TRACKED, false) && currTime - installTime < 3) {
            logDebug(PREFIX + " send app_install now " + currTime + " install " + installTime);
            track("app_install");
            // The flag is set right after tracking, so a second call inside the same 3-second
            // window does not send again.
            FGUserDefault.setBoolForKey(KEY_APP_INSTALL_TRACKED, true);
        }
    }

    public static void login(String userId) {
        nativeLogin(userId);
    }

    public static void logout() {
        nativeLogout();
    }

    public static void userSet(JSONObject properties) {
        nativeUserSet(toJsonString(properties));
    }

    /**
     * Every call goes straight to native code; null is sent as an empty object.
     */
    public static void setSuperProperties(JSONObject properties) {
        logDebug(PREFIX + " setSuperProperties == " + toJsonString(properties));
        nativeSetSuperProperties(toJsonString(properties));
    }

    /**
     * 注册持久化超级属性。该属性会立即注入当前事件属性，并保存到本地存储；
     * 显式调用 clearSuperProperties() 才会删除。
     */
    public static void setPersistentSuperProperties(JSONObject properties) {
        // Null or empty input is ignored, so nothing is applied or stored.
        if (properties == null || properties.length() == 0) {
            return;
        }
        // Applied to the live super properties first, then merged into the stored set so the next
        // init applies it again.
        setSuperProperties(properties);
        savePersistentSuperProperties(properties);
    }

    public static void clearSuperProperties() {
        // Clears both the native super properties and the stored persistent set, so persistent
        // ones do not return on the next init.
        nativeClearSuperProperties();
        clearPersistentSuperProperties();
    }

    public static void flush() {
        // Refreshes network type and carrier before flushing, the same way track does.
        refreshRuntimeProperties();
        nativeFlush();
    }

    public static int getCachedEventCount() {
        return nativeGetCachedEventCount();
    }

    // 设置自定义事件上报器（可选）。
    public static void setEventReporter(IEventReporter reporter) {
        nativeSetEventReporter(reporter);
    }

    // 设置事件上报回调（可选）。
    public static void setOnEventUploadListener(OnEventUploadListener listener) {
        sOnEventUploadListener = listener;
    }

    public static void refreshDeferredSuperProperties() {
        // Needs both the saved context and a main activity; without either it returns without
        // setting anything.
        if (sAppContext == null || MeltenoGameShow.getMainActivity() == null) {
            return;
        }
        JSONObject deferredProperties = new JSONObject();
        // Each value is added only when non-empty, so a helper that throws or returns nothing
        // leaves that key out of this update.
        putIfNotEmpty(deferredProperties, "app_id", safeGetPackageName());
        putIfNotEmpty(deferredProperties, "app_version", safeGetAppVersion());
        putIfNotEmpty(deferredProperties, "idfa", safeGetIdfa());
        putIfNotEmpty(deferredProperties, "country", safeGetCountry());
        putIfNotEmpty(deferredProperties, "oaid", getOaid(sAppContext));
        // is_debug is always a string, either 1 or 0.
        putIfNotEmpty(deferredProperties, "is_debug", AppContext.getInstance().isDebug() ? "1" : "0");
        putIfNotEmpty(deferredProperties, "version_code", safeGetAppVersionCode());
        // Non-positive sizes are skipped, e.g. a helper that throws yields 0 and no screen key is
        // sent.
        int deviceWidth = safeGetDeviceWidth();
        if (deviceWidth > 0) {
            putJson(deferredProperties, "screen_width", deviceWidth);
        }
        int deviceHeight = safeGetDeviceHeight();
        if (deviceHeight > 0) {
            putJson(deferredProperties, "screen_height", deviceHeight);
        }
        if (deferredProperties.length() > 0) {
            setSuperProperties(deferredProperties);
        }
    }

    private static JSONObject buildDefaultSuperProperties(Context context, BaseLinkAnalyticsConfig config, String appVersion) {
        // Screen width and height here are raw pixels from the display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JSONObject props = new JSONObject();
        putJson(props, "app_id", context.getPackageName());
        putJson(props, "app_version", appVersion);
        putJson(props, "sdk_version", "3.0.11.fix3");
        putJson(props, "platform", "android");
        // Build fields are guarded so that a null is replaced by an empty string.
        putJson(props, "os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
        putJson(props, "device_brand", Build.BRAND != null ? Build.BRAND : "");
        putJson(props, "device_model", Build.MODEL != null ? Build.MODEL : "");
        putJson(props, "screen_width", dm.widthPixels);
        putJson(props, "screen_height", dm.heightPixels);
        putJson(props, "language", getLanguageTag());
        // Whole hours of the raw UTC offset, without daylight saving; integer division truncates,
        // e.g. +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
        putJson(props, "timezone", Integer.toString(TimeZone.getDefault().getRawOffset() / 3600000));
        // These getters return an empty string instead of null or throwing, so the key is always
        // present.
        putJson(props, "android_id", getAndroidId(context));
        putJson(props, "oaid", getOaid(context));
        // idfa and country are added only when non-empty, unlike the keys above.
        putIfNotEmpty(props, "idfa", safeGetIdfa());
        putIfNotEmpty(props, "country", safeGetCountry());
        putJson(props, "install_time", getInstallTime(context));
        // The first call stores the current time, so this value stays fixed from the first init
        // onward.
        putJson(props, "first_open_time", getFirstOpenTime());
        putJson(props, "network_type", getNetworkType(context));
        putJson(props, "carrier", getCarrier(context));
        putJson(props, "ram", FGHelper.getTotalRamGB());
        return props;
    }

    private static void refreshRuntimeProperties() {
        // Does nothing before init has stored the context.
        if (sAppContext == null) {
            return;
        }
        JSONObject props = new JSONObject();
        putJson(props, "network_type", getNetworkType(sAppContext));
        putJson(props, "carrier", getCarrier(sAppContext));
        setSuperProperties(props);
    }

    private static JSONObject loadPersistentSuperProperties() {
        // A missing key or a stored empty string gives an empty object; unparseable JSON is
        // treated as empty as well.
        String rawJson = FGUserDefault.getStringForKey(KEY_PERSISTENT_SUPER_PROPERTIES, "");
        JSONObject result = null;
        if (!TextUtils.isEmpty(rawJson)) {
            try {
                result = new JSONObject(rawJson);
            } catch (Exception ignore) {
            }
        }
        if (result == null) {
            result = new JSONObject();
        }
        return result;
    }

    private static void savePersistentSuperProperties(JSONObject delta) {
        // Merges with what is stored; when the result has no keys, the stored entry is wiped
        // rather than saved as an empty object.
        JSONObject merged = mergePersistentSuperProperties(delta);
        if (merged.length() == 0) {
            clearPersistentSuperProperties();
            return;
        }
        FGUserDefault.setStringForKey(KEY_PERSISTENT_SUPER_PROPERTIES, merged.toString());
    }

    private static JSONObject mergePersistentSuperProperties(JSONObject delta) {
        // Starts from the stored set and lets delta keys overwrite it, e.g. stored {a:1,b:2} plus
        // delta {b:3,c:4} gives {a:1,b:3,c:4}.
        JSONObject merged = loadPersistentSuperProperties();
        if (delta == null) {
            return merged;
        }
        Iterator<?> keys = delta.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                // null values remove the stored key
                if (delta.isNull(key)) {
                    merged.remove(key);
                } else {
                    merged.put(key, delta.get(key));
                }
            } catch (Exception ignore) {
            }
        }
        return merged;
    }

    private static void clearPersistentSuperProperties() {
        // Written as an empty string, which loadPersistentSuperProperties reads back as an empty
        // object.
        FGUserDefault.setStringForKey(KEY_PERSISTENT_SUPER_PROPERTIES, "");
    }

    private static String toJsonString(JSONObject properties) {
        return properties != null ? properties.toString() : "{}";
    }

    /**
     * Swallows JSON errors, e.g. a NaN double, so one bad value drops only that key.
     */
    private static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignore) {
        }
    }

    private static void logDebug(String msg) {
        // Logs only when the app context has logging enabled.
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, msg);
        }
    }

    private static void putIfNotEmpty(JSONObject json, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            putJson(json, key, value);
        }
    }

    private static String resolveServerUrl(BaseLinkAnalyticsConfig config) {
        return config.useTestServer ? TEST_SERVER_URL : RELEASE_SERVER_URL;
    }

    private static long getInstallTime(Context context) {
        try {
            // firstInstallTime is in milliseconds since the epoch; any lookup failure gives 0.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    private static long getFirstOpenTime() {
        // Zero or a negative value means no first open has been recorded yet.
        long firstOpenTime = FGUserDefault.getLongForKey(KEY_FIRST_OPEN_TIME, 0);
        if (firstOpenTime <= 0) {
            firstOpenTime = System.currentTimeMillis();
            FGUserDefault.setLongForKey(KEY_FIRST_OPEN_TIME, firstOpenTime);
        }
        return firstOpenTime;
    }

    private static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId == null ? "" : androidId;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getOaid(Context context) {
        try {
            String oaid = FGHelper.getOAID(context);
            return oaid != null ? oaid : "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static String getAdvertisingId(Context context) {
        try {
            String advertisingId = FGHelper.getPlayAdId(context);
            return advertisingId != null ? advertisingId : "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static String getNetworkType(Context context) {
        try {
            // A missing service gives an empty string; no active or no connected network gives
            // none.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "";
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Wi-Fi is checked before mobile; any other transport reports other.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "other";
            }
            // The mobile subtype is mapped to a generation; unlisted subtypes, including unknown,
            // fall back to mobile.
            int subtype = info.getSubtype();
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                default:
                    return "mobile";
            }
        } catch (Throwable e) {
            // Any failure, e.g. a SecurityException without network-state permission, gives an
            // empty string instead of breaking the track call.
            return "";
        }
    }

    private static String getCarrier(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            // Name of the current network operator; null becomes an empty string.
            String carrier = tm.getNetworkOperatorName();
            return carrier != null ? carrier : "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static String getLanguageTag() {
        // A BCP 47 tag such as en-US.
        return Locale.getDefault().toLanguageTag();
    }

    private static String safeGetPackageName() {
        try {
            return FGHelper.getPackageName();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safeGetAppVersion() {
        try {
            return FGHelper.getAppVersion();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safeGetAppVersionCode() {
        try {
            return FGHelper.getAppVersionCode();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safeGetIdfa() {
        try {
            return FGHelper.getIDFA();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safeGetCountry() {
        try {
            return FGHelper.getCountry();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * A failure gives 0, which refreshDeferredSuperProperties treats as no value.
     */
    private static int safeGetDeviceWidth() {
        try {
            return FGHelper.getDeviceWidth();
        } catch (Throwable e) {
            return 0;
        }
    }

    private static int safeGetDeviceHeight() {
        try {
            return FGHelper.getDeviceHeight();
        } catch (Throwable e) {
            return 0;
        }
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private static void onNativeEventUploaded(String event, String eventJson) {
        // The listener is read into a local once, so a concurrent reset to null cannot slip in
        // between the check and the call.
        OnEventUploadListener listener = sOnEventUploadListener;
        if (listener == null) {
            return;
        }
        try {
            // Invalid JSON or an exception from the listener is swallowed, so neither propagates
            // back into the native caller.
            listener.onEventUploaded(event, new JSONObject(eventJson));
        } catch (Exception ignore) {
        }
    }
}
