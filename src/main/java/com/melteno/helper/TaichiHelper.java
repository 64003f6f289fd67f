/*
 * Starts GlobalTrack once and relays each batch of Taichi events it reports to Adjust, Firebase,
 * AppsFlyer and Facebook, then to listeners added through addEventListener. Ad revenue from the
 * mediation manager is pushed into the Taichi core so it can update. The static sInitialized flag
 * gates both init and onAdRevenue, so revenue is ignored until init has run. The static event
 * holds the registered listeners across all callers.
 */
package com.melteno.helper;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.global.model.config.GlobalTrackConfig;
import com.melteno.common.util.Util;
import com.melteno.data.taichi.datastore.model.TaichiEventItem;
import com.melteno.domain.globaltrack.GlobalTrack;
import com.melteno.domain.globaltrack.listener.TaichiEventListener;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.zenbevio.melteno.UnityAdjust;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiHelper {

    private static String TAG = TaichiHelper.class.getSimpleName();
    private static final Event<TaichiEventListener> event = new Event<>();

    private static Boolean sInitialized = false;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void init(Application application, String appId, long globalTimeout) {
        if (isInitialized()) return;

        // The flag is set before any setup step, so a second init returns early even if
        // GlobalTrack setup threw the first time.
        sInitialized = true;

        boolean isDebug = AppContext.getInstance().isDebug();
        boolean isEnableLog = AppContext.getInstance().isEnableLog();
        GlobalTrackConfig config = new GlobalTrackConfig(appId, isDebug, true);
        GlobalTrack.INSTANCE.init(application, config, globalTimeout);

        UnityFirebase.setCrashlyticsCustomKey("sdk_GlobalTrackHub_version", GlobalTrack.INSTANCE.getVersion());

        // The first logged version is a fixed literal, independent of the GlobalTrack version
        // logged beside it.
        if (isEnableLog)
            DGLog.d(TAG, String.format("init: version=%s, GlobalTrackHub version=%s", "1.1.3.0", GlobalTrack.INSTANCE.getVersion()));

        // Both the result listener and the revenue listener are attached only here, after
        // GlobalTrack.init.
        setGlobalTrackListener();
        addAdListener();
    }


    public static void addEventListener(TaichiEventListener taichiEventListener) {
        event.addListener(taichiEventListener);
    }

    public static void removeEventListener(TaichiEventListener taichiEventListener) {
        event.removeListener(taichiEventListener);
    }

    private static void setGlobalTrackListener() {

        GlobalTrack.INSTANCE.setTaichiEventListener(new TaichiEventListener() {
            @Override
            public void onSuccess(List<TaichiEventItem> list) {

                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d(TAG, "taichi event :" + list.toString());
                    DGLog.d(TAG, "taichi event :" + list.size());
                }
                // Each item is sent to Adjust first, when it has a token. It then goes to the
                // platforms named in its list, all sharing one bundle holding USD and the item's
                // value.
                for (int i = 0; i < list.size(); i++) {

                    TaichiEventItem item = list.get(i);

                    //上传adjust
                    adjustGlobalTrack(item);
                    Bundle param = new Bundle();
                    param.putString("currency", "USD");
                    param.putDouble("value", item.getValue());

                    //埋点多渠道上报，如firebase、facebook等
                    List<String> platformList = item.getPlatform();
                    // A null or empty platform list means Firebase only. Otherwise only the named
                    // platforms get the event; for example, ["appsflyer"] reaches AppsFlyer but
                    // not Firebase.
                    if (platformList == null) {
                        firebaseTrack(item.getEvent_name(), param);
                    } else {
                        if (platformList.contains("firebase") || platformList.isEmpty()) {
                            firebaseTrack(item.getEvent_name(), param);
                        }
                        if (platformList.contains("appsflyer")) {
                            appsFlyerTrack(item.getEvent_name(), param);
                        }

                        if (platformList.contains("facebook")) {
                            // Facebook receives only the event name, without the currency and
                            // value bundle.
                            facebookTrack(item.getEvent_name());
                        }

                    }
                }

                // Outside listeners get the same list only after every item has been forwarded.
                event.notifyListeners(listener -> listener.onSuccess(list));
            }

            @Override
            public void onError(Throwable e) {
                if (AppContext.getInstance().isEnableLog())
                    DGLog.e(TAG, "onError：" + e.toString());

                // Errors are logged and forwarded; no platform is called.
                event.notifyListeners(listener -> listener.onError(e));
            }
        });
    }

    private static void addAdListener() {
        DGAdMediationManager.INSTANCE.addAdRevenueListener(TaichiHelper::onAdRevenue);
    }

    /**
     * Public, so it can also be called directly. Before init it does nothing.
     */
    public static void onAdRevenue(DGAdInfo adInfo) {
        if (!isInitialized()) return;
        if (AppContext.getInstance().isEnableLog())
            DGLog.d(TAG, String.format("onAdRevenue: network=%s type=%s revenue=%f", adInfo.getNetworkName(), adInfo.getAdType(), adInfo.getRevenue()));
        GlobalTrack.INSTANCE.getTaichiCore().updateRevenue(adInfo.getRevenue());
    }

    /**
     * Exceptions are passed to AppContext.recordException, so an Adjust failure does not abort the
     * loop over items.
     */
    private static void adjustGlobalTrack(TaichiEventItem goldRushEventItem) {
        try {

            String token = goldRushEventItem.getAdjust_token();
            if (!TextUtils.isEmpty(token)) {
                if (AppContext.getInstance().isEnableLog()) {
                    DGLog.d(TAG, "send taichi events to adjust with the token:" + token);
                }
                UnityAdjust.adjustTrackEvent(token);
            }

        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }

    private static void facebookTrack(String eventName) {
        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to facebook:" + eventName);
        }
        UnityFB.logEvent(eventName, null);
    }


    private static void firebaseTrack(String eventName, Bundle param) {
        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to firebase:" + eventName);
        }
        UnityFirebase.logEvent(eventName, param);
    }


    /**
     * If the bundle cannot be converted to JSON, the event is still sent to AppsFlyer, with null
     * parameters.
     */
    private static void appsFlyerTrack(String eventName, Bundle param) {
        JSONObject eventParams = null;
        try {
            eventParams = Util.bundleToJson(param);
        } catch (JSONException e) {
            DGLog.e(TAG, "appsFlyerTrack " + e.getMessage());
        }

        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, "send events to appsFlyer:" + eventName);
        }
        UnityAppsFlyer.logEvent(eventName, eventParams != null ? eventParams.toString() : null);

    }


}
