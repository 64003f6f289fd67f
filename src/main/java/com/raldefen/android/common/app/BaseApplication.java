/*
 * Application base class that wires a set of SDKs together when the app's main process starts.
 * onCreate first configures the shared AppContext and Firebase, then sets up event tracking, the
 * subclass's attribution hook, background data collection, the A/B test and Facebook bridges, and
 * finally registers ad, billing and game listeners. The listeners turn SDK and game callbacks into
 * Firebase events, super properties, Crashlytics keys and DGEventTracking calls. The static
 * sPurchasingSku ties each purchase start to its success or failure callback, so only purchases
 * that were seen to start get tracked.
 */
package com.raldefen.android.common.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.MyFirebaseMessagingService;
import com.cocos2d.melteno.template.SHNotification;
import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.melteno.analytics.firebase.AnalyticsFirebase;
import com.melteno.analytics.firebase.FirebaseImpl;
import com.melteno.analytics.firebase.FirebaseListener;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Security;
import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.util.AppUtil;
import com.melteno.common.util.DeviceUtil;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;
import com.melteno.eventtracking.EventTrackingListener;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;
import com.melteno.sdk.facebook.Impl;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.melteno.unityeventtracking.DGEventTracking;
import com.google.firebase.messaging.RemoteMessage;
import com.zenbevio.melteno.ABTest;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 子类 必须调用 setData() 方法 对属性赋值
 *
 */
public abstract class BaseApplication extends Application {
    /**
     * SKU of the purchase started last and not yet finished or failed. It is static, so it is
     * shared by every callback and outlives any instance. It is null when no purchase is in
     * flight; a new start overwrites an older one.
     */
    private static String sPurchasingSku = null;
    /**
     * Filled by setData. gameActivityName and isDebug are read by initCommonSdk; the fields are
     * protected so subclasses can read them too.
     */
    protected String gameActivityName;
    protected boolean isDebug;
    protected String versionName;
    protected int versionCode;

    /**
     * Subclass hook for attribution setup. onCreate does not call it directly: it hands it to
     * DGEventTracking.trackSdk under the name "attribution".
     */
    protected abstract void initAttributionSdk();

    /**
     * Only stores the values. initCommonSdk reads isDebug and gameActivityName when
     * super.onCreate() runs, so a subclass must call this before that. Otherwise the config is
     * built with isDebug false and a null activity name.
     */
    protected void setData(String gameActivityName, boolean isDebug, String versionName, int versionCode) {
        this.gameActivityName = gameActivityName;
        this.isDebug = isDebug;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = AppUtil.getProcessName(this);
        // Any process whose name differs from the package name, such as a ":service" process,
        // skips all setup. If the name cannot be read (empty), setup runs as in the main process.
        if (!TextUtils.isEmpty(processName) && !this.getApplicationInfo().packageName.equals(processName)) {
            AppContext.crashlyticsLog("Application onCreate skip: %s", processName);
            return;
        }

        // initCommonSdk must come first. initFirebase reads
        // AppContext.getInstance().isEnableLog(), and the exception handler registered there is
        // what AppContext.crashlyticsLog and recordException later call.
        initCommonSdk();
        initFirebase();

        AppContext.crashlyticsLog("Application onCreate: %s", processName);

        DGLog.i("game-base", "GameBase version : 1.6.2.13-migration-appsflyer-event-tracking");

        // The event_tracking_is_enable setting defaults to true, so tracking starts unless the
        // game config turns it off.
        if (AppConfig.getGameFunctionSetting(this, "event_tracking_is_enable", true)) {
            initEventTracking();
        } else {
            DGLog.i("game-base", "event_tracking_is_enable is false");
        }
        // Runs after the event tracking decision, so DGEventTracking has either been initialised
        // or deliberately left alone when the attribution hook is handed over.
        DGEventTracking.shared().trackSdk("attribution", this::initAttributionSdk);

        // 收集SDK版本信息
        collectSdkVersions();

        // load data
        AppContext.getInstance().getHandler().postDelayed(this::refreshData, 0);

        // collect crashlytics data.
        AppContext.async(this::collectCrashlyticsCustomData);

        // init game sdk
        try {
            // Catching Throwable rather than Exception also covers Errors such as
            // UnsatisfiedLinkError. A failure is only recorded, so onCreate still goes on to
            // register the listeners below.
            MeltenoGameShow.setContext(this);
        } catch (Throwable e) {
            AppContext.recordException(e);
        }

        initABTest();

        DGEventTracking.shared().trackSdk("facebook", this::initFacebook);

        addAdListener();
        addBillingListener();
        addGameListener();
        addGameListenerEx();
    }

    private void initABTest() {
        // Each A/B test assignment is sent twice: as a Firebase event named after the key with a
        // single "value" parameter, and as a user property of the same key. For example, key
        // "shop_v2" with value "b" gives event shop_v2{value=b} and user property shop_v2=b.
        ABTest.addListener((key, value) -> {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            UnityFirebase.logEvent(key, bundle);
            UnityFirebase.setUserProperty(key, value);
        });
    }

    private void initFacebook() {
        AppContext.crashlyticsLog("initFacebook...");
        UnityFB.getInstance().setImpl(new Impl());
    }

    private void initCommonSdk() {
        // isDebug is passed for two constructor arguments. The activity name is the one set
        // through setData.
        com.melteno.common.AppConfig appConfig = new com.melteno.common.AppConfig(
                this,
                isDebug,
                isDebug,
                gameActivityName);

        // Routes the common library's error reporting to Firebase Crashlytics through
        // UnityFirebase. Each hook also writes to the local log, but only when logging is enabled.
        appConfig.setExceptionHandler(new ExceptionHandler() {

            @Override
            public void onException(Throwable e) {
                UnityFirebase.recordException(e);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.e("game-base", StringUtil.format("exception: %s", e.getMessage()));
                }
            }

            @Override
            public void log(String tag) {
                UnityFirebase.crashlyticsLog(tag);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.i("game-base", StringUtil.format("Crashlytics log: %s", tag));
                }
            }

            @Override
            public void setExceptionCustomKey(String key, String value) {
                UnityFirebase.setCrashlyticsCustomKey(key, value);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d("game-base", StringUtil.format("setExceptionCustomKey %s %s", key, value));
                }
            }

            @Override
            public void setExceptionCustomKeys(Map<String, String> map) {
                UnityFirebase.setCrashlyticsCustomKeys(map);
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d("game-base", StringUtil.format("setExceptionCustomKeys %s", map));
                }
            }
        });
        AppContext.getInstance().onCreate(appConfig);
    }

    private void initFirebase() {
        AppContext.crashlyticsLog("initFirebase...");
        // Push callbacks. A new token is uploaded only once MeltenoGameShow is initialised; if its
        // native code is not loaded, the UnsatisfiedLinkError is dropped.
        MyFirebaseMessagingService.addListener(new MyFirebaseMessagingService.Listener() {
            @Override
            public void onNewToken(Context context, String s) {
                AppContext.crashlyticsLog("MyFirebaseMessagingService onNewToken");
                try {
                    if (MeltenoGameShow.isInited()) {
                        MeltenoSta.uploadRemotePushToken(s);
                    }
                } catch (UnsatisfiedLinkError ignore) {
                }
            }

            @Override
            public void onMessageReceived(Context context, RemoteMessage message) {
                AppContext.crashlyticsLog("MyFirebaseMessagingService onMessageReceived");
                // Only messages that carry a notification payload produce a local notification.
                // Data-only messages are logged and otherwise ignored.
                if (message.getNotification() != null) {
                    SHNotification.showNotificationRemote(context, message.getNotification().getBody(),
                            message.getNotification().getTitle(), 0);
                }
            }
        });

        AnalyticsFirebase.getInstance().setListener(new FirebaseListener() {

            @Override
            public void onGetTokenDidComplete(String token) {
                // The same Firebase token goes to UnityAdjust, UnityAppsFlyer and MeltenoGameShow,
                // in that order. A link error from the last one is recorded and does not affect
                // the first two.
                UnityAdjust.setPushToken(AppContext.getContext(), token);
                UnityAppsFlyer.updateUninstallToken(token);
                try {
                    MeltenoGameShow.pending("token", token);
                } catch (UnsatisfiedLinkError e) {
                    AppContext.recordException(e);
                }
            }

            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject propertyJSON) {
                // A null property object is replaced so the revenue step always has an object to
                // write into.
                if (propertyJSON == null) {
                    propertyJSON = new JSONObject();
                }

                // firebase revenue 自定义
                if (!propertyJSON.has("revenue")) {
                    // Adds the current ad revenue only when the caller did not set "revenue", so
                    // an explicit value wins. If put rejects the value, the event still goes out
                    // without it.
                    try {
                        propertyJSON.put("revenue", UnitySta.getAdRevenue());
                    } catch (JSONException e) {
                        DGLog.e("AnalyticsFirebase", " revenue track fail: " + e);
                    }
                }
                return propertyJSON;
            }
        });
        // The log flag is set before init() so it already applies during initialisation. The
        // Firebase implementation is installed last.
        AnalyticsFirebase.getInstance().setLog(AppContext.getInstance().isEnableLog());
        AnalyticsFirebase.getInstance().init();
        UnityFirebase.setImpl(new FirebaseImpl());
    }

    private void initEventTracking() {
        AppContext.crashlyticsLog("initEventTracking...");

        // Bridges DGEventTracking to Firebase. Events, and super properties set, are forwarded;
        // clearing or unsetting super properties is only logged as unsupported.
        EventTrackingListener eventTrackingListener = new EventTrackingListener() {

            @Override
            public String platformName() {
                return "firebase";
            }

            @Override
            public void onTrack(String event, JSONObject properties) {
                if (properties == null) {
                    UnityFirebase.logEvent(event, null);
                } else {
                    // If the properties cannot be turned into a Bundle, the event is still logged,
                    // just without parameters.
                    try {
                        Bundle bundle = Util.jsonToBundle(properties);
                        UnityFirebase.logEvent(event, bundle);
                    } catch (JSONException e) {
                        UnityFirebase.logEvent(event, null);
                    }
                }
            }

            @Override
            public void onSetSuperProperty(JSONObject superProperties) {
                UnityFirebase.setSuperProperty(superProperties);
            }

            @Override
            public void onClearSuperProperty() {
                DGLog.w("game-base", "not support: onClearSuperProperty");
            }

            @Override
            public void onUnsetSuperProperty(String[] properties) {
                DGLog.w("game-base", "not support: onUnsetSuperProperty");
            }
        };

        // The rate is stored as a float with a default of 100 and is cut down to an int, so 37.9
        // becomes 37.
        int rate = (int) AppConfig.getGameFunctionSetting(this, "event_tracking_rate", (float) 100.);
        // The same "firebase" platform name is passed both directly and through the listener it
        // comes from.
        DGEventTracking.shared().init(this, true, rate, eventTrackingListener.platformName(), eventTrackingListener);
    }

    private void addGameListener() {
        // Game progress becomes Firebase super properties, so later events carry the latest
        // values: user level as user_level and chapter as cur_level. Account changes are ignored,
        // and game events are only logged to Crashlytics.
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameAccountDidChange(String Id) {

            }

            @Override
            public void onUserLevelDidChange(int lv) {
                AppContext.crashlyticsLog("onUserLevelDidChange %d", lv);

                JSONObject propertyJSON = new JSONObject();
                try {
                    propertyJSON.put("user_level", lv);
                    UnityFirebase.setSuperProperty(propertyJSON);
                } catch (JSONException e) {
                    // The same failure is logged under two tags, though only the Firebase super
                    // property is set here.
                    DGLog.e("AnalyticsThinkingData", " first party onUserLevelDidChange Fail: " + e);
                    DGLog.e("AnalyticsFirebase", " first party onUserLevelDidChange Fail: " + e);
                }
            }

            @Override
            public void onGameLevelDidChange(int chapter) {

                AppContext.crashlyticsLog("onGameLevelDidChange %d", chapter);

                JSONObject propertyJSON = new JSONObject();
                try {
                    propertyJSON.put("cur_level", chapter);
                    UnityFirebase.setSuperProperty(propertyJSON);
                } catch (JSONException e) {
                    DGLog.e("AnalyticsThinkingData", " first party onGameLevelDidChange Fail: " + e);
                    DGLog.e("AnalyticsFirebase", " first party onGameLevelDidChange Fail: " + e);
                }
            }

            @Override
            public void onGameEvent(String eventName, String param) {
                AppContext.crashlyticsLog("onGameEvent %s", eventName);
            }
        });
    }

    private void addGameListenerEx() {
        // Each level callback wraps the level number as {"level": n} and sends it to the matching
        // DGEventTracking call: start, completed, failed or quit.
        UnityGame.addListener(new UnityGame.ListenerEx() {
            @Override
            public void onLevelStart(int level) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("level", level);
                    DGEventTracking.shared().trackGameLevelStarted(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelStart: %s", e));
                }
            }

            @Override
            public void onLevelComplete(int level) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("level", level);
                    DGEventTracking.shared().trackGameLevelCompleted(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelComplete: %s", e));
                }
            }

            @Override
            public void onLevelFail(int level) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("level", level);
                    DGEventTracking.shared().trackGameLevelFailed(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelFail: %s", e));
                }
            }

            @Override
            public void onLevelExit(int level) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("level", level);
                    DGEventTracking.shared().trackGameLevelQuit(jsonObject);
                } catch (JSONException e) {
                    DGLog.e("game-base", StringUtil.format("onLevelExit: %s", e));
                }
            }
        });
    }

    private void addAdListener() {
        // Of all the ad callbacks, only SDK initialisation is tracked. The other methods are empty
        // because the interface requires them.
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {

            @Override
            public void onBidResponseFailure(DGAdInfo adInfo) {
            }

            @Override
            public void onBidResponse(DGAdInfo adInfo) {
            }

            @Override
            public void onAdStartLoad(DGAdType adType, String adUnit) {
            }

            @Override
            public void onAdLoaded(DGAdInfo adInfo) {
            }

            @Override
            public void onAdLoadFailed(String adUnit, String error) {
            }

            @Override
            public void onAdDisplayed(DGAdInfo adInfo) {
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo adInfo) {
            }

            @Override
            public void onAdHidden(DGAdInfo adInfo) {
            }

            @Override
            public void onUserRewarded(DGAdInfo adInfo, DGAdReward reward) {
            }

            @Override
            public void onAdClicked(DGAdInfo adInfo) {
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo adInfo) {
            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo adInfo) {
            }

            @Override
            public void onSdkInitStart(String sdkName) {
                try {
                    // flow_seq 1 marks the start of an SDK init and 2 its completion, so the two
                    // events for one sdk_name can be paired and ordered.
                    TA.track(TALabel.DEFAULT.toString(), "sdk_init_start", new JSONObject()
                            .put("sdk_name", sdkName)
                            .put("flow_seq", 1));
                } catch (JSONException e) {
                    // A JSON failure is rethrown only in debug builds to make it visible. In
                    // release builds the event is dropped silently.
                    if (AppContext.getInstance().isDebug())
                        throw new RuntimeException(e);
                }
            }

            @Override
            public void onSdkInitComplete(String sdkName) {
                try {
                    TA.track(TALabel.DEFAULT.toString(), "sdk_init_complete", new JSONObject()
                            .put("sdk_name", sdkName)
                            .put("flow_seq", 2));
                } catch (JSONException e) {
                    if (AppContext.getInstance().isDebug())
                        throw new RuntimeException(e);
                }
            }
        });
    }

    private void addBillingListener() {
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            @Override
            public void onIapSetupDidFinish(boolean completed) {
            }

            @Override
            public void onIapQuerySkuDetailDidFail(String msg) {
            }

            @Override
            public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails details) {
                // A success is tracked only when details are present and the SKU matches the
                // purchase that was started. For example, after a start for "gems_100", a finish
                // for "coins_50" is ignored. A finish with no prior start is ignored as well,
                // because equals(null) is false.
                if (details == null) return;
                if (!purchase.getSku().equals(sPurchasingSku)) return;
                // Clearing the SKU before tracking means a repeated success or failure callback
                // for the same purchase is not counted twice.
                sPurchasingSku = null;
                JSONObject propertyJSON = null;
                DGEventTracking.shared().trackIapSucceed(propertyJSON);
            }

            @Override
            public void onIapPurchaseDidFail(String sku, IUnitySkuDetails details, String err, UnityBillingError unityInventoryError) {
                // Failures go through the same SKU match as successes, but without the check for
                // details.
                if (!sku.equals(sPurchasingSku)) return;
                sPurchasingSku = null;
                JSONObject propertyJSON = null;
                DGEventTracking.shared().trackIapFailed(propertyJSON);
            }

            @Override
            public void onIapPurchaseDidStart(String sku, IUnitySkuDetails details) {
                // Stores the SKU so the success or failure callback can be matched to this start.
                sPurchasingSku = sku;
                DGEventTracking.shared().trackIapStarted(null);
            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] skus) {
            }

            @Override
            public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {
            }

            @Override
            public void onIapPurchaseDidRevoke(IUnityPurchase purchase) {

            }
        });
    }

    /**
     * Sets the Crashlytics keys common_version and gms_version. gms_version is the installed
     * version of the com.google.android.gms package, or "" when that package is missing. Any other
     * error is swallowed, and then no key from this method is set.
     */
    protected void collectSdkVersions() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("common_version", AppContext.getVersion());
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
                map.put("gms_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                map.put("gms_version", "");
            }
            UnityFirebase.setCrashlyticsCustomKeys(map);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once through the handler posted in onCreate, after onCreate returns. It sets
     * daily_open_times as a super property on the default ThinkingData instance; a JSON failure
     * leaves it unset.
     */
    protected void refreshData() {
        JSONObject propertyJSON = new JSONObject();
        try {
            // today has started, user has opened game x times
            propertyJSON.put("daily_open_times", UnitySta.getAppOpenTimesDaily());
            ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(propertyJSON);
        } catch (JSONException e) {
        }
    }

    /**
     * Runs through AppContext.async. It builds one map and sends it to Crashlytics in a single
     * call, so an exception anywhere before the last line means no key from this method is set;
     * the exception is only recorded.
     */
    private void collectCrashlyticsCustomData() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("is_debug", AppContext.getInstance().isDebug() ? "true" : "false");
            {
                // Only added when the os.arch property exists.
                String cpuArch = System.getProperty("os.arch");
                if (cpuArch != null) {
                    map.put("cpu_arch", cpuArch);
                }
            }
            map.put("device_type", DeviceUtil.isEmulator() ? "emulator" : "device");

            String fingerprint = Security.getCertificateSHA1();
            if (fingerprint != null) {
                map.put("fingerprint", fingerprint);
            }

            String attrNetwork = null;
            // UnityAdjust is preferred when it has an implementation, and UnityAppsFlyer is used
            // only otherwise. An empty or null network name is left out.
            if (UnityAdjust.getInstance().getImpl() != null) {
                attrNetwork = UnityAdjust.adjustGetAttrNetwork();
            } else if (UnityAppsFlyer.getImpl() != null) {
                attrNetwork = UnityAppsFlyer.getAttrNetwork();
            }
            if (!TextUtils.isEmpty(attrNetwork)) {
                map.put("attr_network", attrNetwork);
            }

            // Index 0 of the array is stored as ram_free and index 1 as ram_total, each turned
            // into a string as it is.
            double[] ram = DeviceUtil.getRAM(this);
            map.put("ram_free", String.valueOf(ram[0]));
            map.put("ram_total", String.valueOf(ram[1]));
            UnityFirebase.setCrashlyticsCustomKeys(map);
        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }
}
