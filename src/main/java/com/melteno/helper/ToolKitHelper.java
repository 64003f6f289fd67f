/*
 * Bridges a statistics engine reached through ToolKit.INSTANCE to analytics services and to ad and
 * game callbacks. init runs once: it configures the engine, starts it with a batch listener, then
 * registers game and ad listeners that feed player level, victory count, custom events, ad
 * revenue, views, clicks and rewards into the engine's statistics core. Whenever the engine
 * delivers a batch of triggered events, each named event is sampled by its report ratio and, if
 * kept, offered to Adjust and sent to whichever of AppsFlyer, Firebase and Facebook its platform
 * string names. Registered EventListeners then get the same batch. All state is static, so the
 * helper is process-wide.
 */
package com.melteno.helper;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cocos2d.melteno.template.UnityFB;
import com.cocos2d.melteno.template.UnityFirebase;
import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.model.config.ToolKitConfig;
import com.melteno.common.model.event.EventListener;
import com.melteno.common.model.statistics.AdLevel;
import com.melteno.common.model.statistics.AdType;
import com.melteno.common.model.statistics.StatisticsData;
import com.melteno.common.util.UiUtil;
import com.melteno.common.util.Util;
import com.melteno.domain.sdk.ToolKit;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.google.gson.Gson;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnityGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数值策划工具箱Helper
 */
public class ToolKitHelper {

    /**
     * Becomes true at the start of init and is never reset, so it tells whether init has been
     * entered, not whether it finished.
     */
    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * 是否已经初始化sdk,防止重复初始化SDK。
     */
    private static Boolean sInitialized = false;
    /**
     * 支持log事件
     */
    private static List<String> sLogEvents = null;
    /**
     * Listeners added through addEventListener; they are notified after each engine batch has been
     * dispatched, or when the engine reports an error.
     */
    private static final Event<EventListener> event = new Event<>();


    private static String TAG = "ToolKitHelper";

    /**
     * The key and expiry are passed unchanged into ToolKitConfig together with the debug and log
     * flags from AppContext. A second call returns at once, so a later key is ignored.
     */
    public static void init(Application application, String key, long ExpiredTime) {
        if (isInitialized()) {
            return;
        }
        // Set before any setup work, so a repeated or re-entrant call is turned away even if a
        // step below throws.
        sInitialized = true;
        boolean isDebug = AppContext.getInstance().isDebug();
        boolean enableLog = AppContext.getInstance().isEnableLog();
        if (enableLog) {
            Log.d(TAG, String.format("init: version=%s", "4.2.4.0"));
        }

        // Records the helper version as a crash-report custom key and as a crash log line.
        AppContext.setExceptionCustomKey("ToolKitHelper_version", "4.2.4.0");
        AppContext.crashlyticsLog(String.format("%s init: version=%s", TAG, "4.2.4.0"));
        ToolKitConfig appConfig = new ToolKitConfig(key, enableLog, isDebug, ExpiredTime);
        // The engine is configured before start, which registers the batch listener on the same
        // instance.
        ToolKit.INSTANCE.init(application, appConfig);
        start();

        // Game and ad listeners are attached only after start has been called.
        addGameEventListener();
        addAdListener();

        // The configuration check runs only in debug builds.
        if (isDebug) {
            debug_check();
        }
    }

    /**
     * External listeners receive the same event list and statistics snapshot that were just
     * dispatched.
     */
    public static void addEventListener(EventListener listener) {
        event.addListener(listener);
    }

    public static void removeEventListener(EventListener listener) {
        event.removeListener(listener);
    }

    private static void addGameEventListener() {
        // Feeds game state into the statistics core; account changes are ignored.
        UnityGame.addListener(new UnityGame.Listener() {
            @Override
            public void onGameAccountDidChange(String channelId) {
            }

            @Override
            public void onUserLevelDidChange(int newLevel) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onUserLevelDidChange: level=%d", newLevel));
                }

                if (isInitialized()) {
                    // The reported player level is stored as-is in the statistics core.
                    ToolKit.INSTANCE.getStatisticsCore().setPlayerLevel(newLevel);
                }
            }

            @Override
            public void onGameLevelDidChange(int newLevel) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onGameLevelDidChange: level=%d", newLevel));
                }

                if (isInitialized()) {
                    // The game level reported here is stored as the victory count, so level 12
                    // sets a victory count of 12.
                    ToolKit.INSTANCE.getStatisticsCore().setVictoryCount(newLevel);
                }
            }

            @Override
            public void onGameEvent(String event, String key) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, String.format("onGameEvent: eventId=%s,param=%s", event, key));
                }

                // 响应自定义事件
                if (isInitialized()) {
                    // Only the event id reaches the engine; the key argument appears solely in the
                    // log.
                    ToolKit.INSTANCE.getStatisticsCore().onEvent(event);
                }
            }
        });
    }

    private static void addAdListener() {
        // Revenue callbacks go straight to onAdRevenue; of the manager callbacks only clicks and
        // user rewards are used, the rest are empty.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(ToolKitHelper::onAdRevenue);
        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {
            @Override
            public void onSdkInitStart(String network) {
            }

            @Override
            public void onSdkInitComplete(String network) {
            }

            @Override
            public void onAdStartLoad(DGAdType adType, String unitId) {
            }

            @Override
            public void onAdLoaded(DGAdInfo adInfo) {
            }

            @Override
            public void onAdHidden(DGAdInfo adInfo) {
            }

            @Override
            public void onAdDisplayed(DGAdInfo adInfo) {
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo adInfo) {
            }

            @Override
            public void onAdClicked(DGAdInfo adInfo) {
                onAdDidClick(adInfo);
            }

            @Override
            public void onAdLoadFailed(String unitId, String error) {
            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo adInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo adInfo) {

            }

            @Override
            public void onUserRewarded(DGAdInfo adInfo, DGAdReward reward) {
                onAdReward(adInfo);
            }

            @Override
            public void onBidResponse(DGAdInfo adInfo) {
            }

            @Override
            public void onBidResponseFailure(DGAdInfo adInfo) {
            }
        });
    }

    private static void start() {
        // The engine calls onSuccess with the events it triggered and a statistics snapshot, or
        // onError on failure.
        ToolKit.INSTANCE.start(new EventListener() {
            @Override
            public void onSuccess(List<com.melteno.common.model.event.Event> list, StatisticsData statisticsData) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "event size:" + list.size());
                    Log.d(TAG, "event list:" + list.toString());
                    Log.d(TAG, "event statisticsData:" + statisticsData.toString());
                }

                // The statistics bundle is built only when a test_log_event list is configured;
                // with an empty list trackData stays null and logTrack sends nothing.
                Bundle trackData = null;
                if (!getLogEvents().isEmpty()) {
                    trackData = statisticsData.toBundle();
                }

                // Inside the loop the local event hides the static listener field; after the loop
                // the name refers to the field again.
                for (int i = 0; i < list.size(); i++) {
                    com.melteno.common.model.event.Event event = list.get(i);
                    String eventName = event.getName();
                    // Events without a name are skipped entirely: no sampling, no sending to any
                    // platform and no test log.
                    if (TextUtils.isEmpty(eventName)) {
                        continue;
                    }
                    String platformString = event.getPlatform();
                    // nextInt(100) gives 0 to 99, so a report ratio of 30 sends the event when the
                    // draw is 0 through 29, about 30 percent of the time; a ratio of 100 or more
                    // always sends and 0 or less never does.
                    int randomRate = new Random().nextInt(100);
                    if (event.getReportRatio() > randomRate) {
                        if (AppContext.getInstance().isEnableLog()) {
                            Log.d(TAG, "will send event:" + eventName + " randomRate:" + randomRate);
                        }
                        // 这里自己整合参数，所有上传的事件都带上event_count
                        Bundle eventParams = new Bundle();
                        // 事件上报次数
                        eventParams.putInt("event_count", event.getSentCount());
                        // customKeys is the JSON text of eventParams, for example
                        // {"event_count":3}; if conversion throws, both stay null and the senders
                        // below receive null.
                        JSONObject jsonObject = null;
                        String customKeys = null;
                        try {
                            jsonObject = Util.bundleToJson(eventParams);
                            customKeys = jsonObject.toString();
                        } catch (JSONException ex) {
                            AppContext.recordException(ex);
                        }

                        // Adjust is attempted for every sampled event regardless of its platform
                        // string; logAdjustEvent decides from its token lookup whether anything is
                        // sent.
                        logAdjustEvent(event, jsonObject, statisticsData);

                        // Events that need state reporting go to AppsFlyer even when their
                        // platform string lacks appsflyer.
                        if (platformString.contains("appsflyer") || event.getNeedReportState()) {
                            if (event.getNeedReportState()) {
                                HashMap<String, Integer> stateDict = statisticsData.getStateDict();

                                JSONObject stateJsonObject = null;
                                try {
                                    // The state payload copies customKeys and adds pz_stats_dict
                                    // as a JSON string, not a nested object: with event_count 3
                                    // and state {"a":1} it becomes
                                    // {"event_count":3,"pz_stats_dict":"{\"a\":1}"}.
                                    if (customKeys !=  null) {
                                        stateJsonObject = new JSONObject(customKeys);
                                    }
                                    else {
                                        stateJsonObject = new JSONObject();
                                    }
                                    stateJsonObject.put("pz_stats_dict", new JSONObject(stateDict).toString());
                                } catch (JSONException ex) {
                                    AppContext.recordException(ex);
                                }
                                // If building the copy failed, the plain customKeys are sent
                                // instead; if only the put failed, the copy without pz_stats_dict
                                // is sent.
                                logAppsFlyerEvent(eventName, stateJsonObject != null ? stateJsonObject.toString() : customKeys);
                            } else {
                                logAppsFlyerEvent(eventName, customKeys);
                            }
                        }

                        // Firebase receives the Bundle itself rather than its JSON text.
                        if (platformString.contains("firebase")) {
                            logFirebaseEvent(eventName, eventParams);
                        }

                        if (platformString.contains("facebook")) {
                            logFacebookEvent(eventName, customKeys);
                        }

                        // 测试用日志事件，带统计数据上报到firebase
                        logTrack(eventName, trackData);
                    } else {
                        if (AppContext.getInstance().isEnableLog()) {
                            Log.d(TAG, "event:" + eventName + " not send cause the probability");
                        }
                    }
                }
                // 事件通知
                event.notifyListeners(l -> l.onSuccess(list, statisticsData));
            }

            @Override
            public void onError(Throwable throwable) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.i(TAG, "onError：" + throwable.toString());
                }
                // Only Exception subclasses are recorded to crash reporting; an Error is logged
                // and forwarded to listeners but not recorded.
                if (throwable instanceof Exception) {
                    AppContext.recordException((Exception) throwable);
                }
                // 事件通知
                event.notifyListeners(l -> l.onError(throwable));
            }
        });
    }

    /**
     * Revenue is added for every ad type, while a view is recorded only for full-screen ads whose
     * type and grade both map to statistics enums.
     */
    public static void onAdRevenue(DGAdInfo info) {
        if (!isInitialized()) {
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdRevenue: network=%s type=%s revenue=%f", info.getNetworkName(), info.getAdType(), info.getRevenue()));
        }
        // 广告展示收入统计
        ToolKit.INSTANCE.getStatisticsCore().updateRevenue(info.getRevenue());
        // 广告播出次数统计
        if (info.getAdType().isFullScreenAd()) {
            // An unmapped type or grade makes the helpers below return null, so the view is
            // skipped with an error log instead of being recorded.
            AdType type = getAdType(info.getAdType());
            AdLevel level = getAdLevel(info.getAdGrade());
            if (type != null && level != null) {
                ToolKit.INSTANCE.getStatisticsCore().recordAdViewed(type, level);
            } else {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.e(TAG, String.format("not support ad type(%s) or level (%s)", info.getAdType(), info.getAdGrade()));
                }
            }
        }
    }

    /**
     * Clicks are counted only for full-screen ads with a mapped type and grade; unlike revenue,
     * nothing is recorded for other ads.
     */
    public static void onAdDidClick(DGAdInfo info) {
        if (!isInitialized()) {
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdDidClick: network=%s type=%s revenue=%f", info.getNetworkName(), info.getAdType(), info.getRevenue()));
        }
        // 广告点击统计
        if (info.getAdType().isFullScreenAd()) {
            AdType type = getAdType(info.getAdType());
            AdLevel level = getAdLevel(info.getAdGrade());
            if (type != null && level != null) {
                ToolKit.INSTANCE.getStatisticsCore().recordAdClicked(type, level);
            } else {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.e(TAG, String.format("not support ad type(%s) or level (%s)", info.getAdType(), info.getAdGrade()));
                }
            }
        }
    }

    /**
     * Rewards are counted as a custom event named ad_reward, so the engine handles them like any
     * game event id.
     */
    public static void onAdReward(DGAdInfo info) {
        if (!isInitialized()) {
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, String.format("onAdReward: network=%s type=%s revenue=%f", info.getNetworkName(), info.getAdType(), info.getRevenue()));
        }
        // 广告奖励统计
        ToolKit.INSTANCE.getStatisticsCore().onEvent("ad_reward");
    }

    /**
     * Maps the three known ad types; any other value, including null, returns null, which callers
     * treat as unsupported.
     */
    private static AdType getAdType(DGAdType type) {
        if (DGAdType.Banner == type) {
            return AdType.BANNER;
        } else if (DGAdType.Interstitial == type) {
            return AdType.INTERSTITIAL;
        } else if (DGAdType.RewardedVideo == type) {
            return AdType.REWARDED;
        }
        return null;
    }

    /**
     * Middle maps to MEDIUM; any other grade returns null.
     */
    private static AdLevel getAdLevel(DGAdGrade grade) {
        if (DGAdGrade.High == grade) {
            return AdLevel.HIGH;
        } else if (DGAdGrade.Middle == grade) {
            return AdLevel.MEDIUM;
        } else if (DGAdGrade.Low == grade) {
            return AdLevel.LOW;
        }
        return null;
    }

    /**
     * Reads the comma-separated test_log_event setting once and caches it. Items are not trimmed,
     * so "a, b" yields "a" and " b", and the second will not match an event named b. An empty
     * setting caches an empty list, which disables test logging for the rest of the process.
     */
    private static List<String> getLogEvents() {
        if (sLogEvents == null) {
            String eventsStr = AppConfig.getGameFunctionSetting(AppContext.getContext(), "test_log_event", "");
            if (!TextUtils.isEmpty(eventsStr)) {
                sLogEvents = Arrays.asList(eventsStr.split(","));
            }

            if (sLogEvents == null) {
                sLogEvents = new ArrayList<>();
            }
        }
        return sLogEvents;
    }

    /**
     * Sends a copy of the event to Firebase under a test_log_ prefix with the full statistics
     * bundle, so level_up becomes test_log_level_up, but only when statistics were built and the
     * name is listed.
     */
    private static void logTrack(String eventName, Bundle eventParams) {
        if (eventParams != null && getLogEvents().contains(eventName)) {
            String newEventName = "test_log_" + eventName;
            UnityFirebase.logEvent(newEventName, eventParams);
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, "send events log: eventName:" + newEventName + " eventParams:" + eventParams.toString());
            }
        }
    }

    /**
     * Facebook gets the JSON text, which is null when the conversion in onSuccess failed.
     */
    private static void logFacebookEvent(String eventName,  String customKeys) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to facebook:" + eventName);
        }
        // 上报到facebook
        UnityFB.logEvent(eventName, customKeys);
    }

    private static void logFirebaseEvent(String eventName, Bundle eventParams) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to firebase:" + eventName);
        }
        // 上报到firebase
        UnityFirebase.logEvent(eventName, eventParams);
    }

    private static void logAppsFlyerEvent(String eventName, String customKeys) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "send events to appsFlyer:" + eventName);
        }
        // 上报到appsFlyer
        UnityAppsFlyer.logEvent(eventName, customKeys);
    }

    /**
     * Token precedence: a name-based lookup through UnityAdjust, then manifest meta-data
     * com.melteno.adjust.event.<name> (for event level_up the key is
     * com.melteno.adjust.event.level_up), then the token the event carries. With no token nothing
     * is sent.
     */
    private static void logAdjustEvent(com.melteno.common.model.event.Event event, JSONObject jsonObject, StatisticsData statisticsData) {
        try {
            String adjustEventToken = event.getAdjustEventToken();
            if (!TextUtils.isEmpty(event.getName())) {
                // 按事件名读取token
                String tokenFromAdjustSett = UnityAdjust.getEventTokenByName(event.getName());
                // 从清单文件中配置的读取
                if (TextUtils.isEmpty(tokenFromAdjustSett)) {
                    tokenFromAdjustSett = Util.getMetaData("com.melteno.adjust.event." + event.getName());
                }
                if (!TextUtils.isEmpty(tokenFromAdjustSett)) {
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, event.getName() + " read event token:" + tokenFromAdjustSett);
                    }
                    adjustEventToken = tokenFromAdjustSett;
                }
            }
            if (!TextUtils.isEmpty(adjustEventToken)) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "send events to adjust with the token:" + adjustEventToken);
                }
                if (event.getNeedReportState()) {
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, "this is a event need report state:" + adjustEventToken);
                    }
                    // 需要上报出现状态
                    HashMap<String, Integer> stateDict = statisticsData.getStateDict();
                    // 使用 Gson 将 HashMap 转换为 JSON 字符串
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(stateDict);
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, "key: pz_stats_dict state dict:" + jsonString);
                    }
                    // The state dict is attached as a session callback parameter only around this
                    // one track call and removed right after, so later events are not tagged with
                    // it; the order add, track, remove must be kept.
                    UnityAdjust.addSessionCallbackParameter("pz_stats_dict", jsonString);
                    UnityAdjust.adjustTrackEvent(adjustEventToken);
                    UnityAdjust.removeSessionCallbackParameter("pz_stats_dict");
                } else {
                    // Partner parameters are used only when the event_count JSON was built;
                    // otherwise the event is tracked bare.
                    if (jsonObject != null && jsonObject.length() > 0) {
                        UnityAdjust.trackWithPartnerParameters(adjustEventToken, jsonObject);
                    } else {
                        UnityAdjust.adjustTrackEvent(adjustEventToken);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is recorded and swallowed, so one event's Adjust problem does not
            // stop the other platforms or the rest of the batch.
            AppContext.recordException(e);
        }
    }

    /**
     * Checks that the manifest carries an Adjust token for pz_stats, logging an error and showing
     * a toast when it is missing; it does not stop init.
     */
    private static void debug_check() {
        Log.d(TAG, "开始检查配置...");
        // 检查必要的事件
        String pzStatsToken = Util.getMetaData("com.melteno.adjust.event.pz_stats");
        if (TextUtils.isEmpty(pzStatsToken)) {
            Log.e(TAG, "未配置 pz_stats adjust事件token");
            UiUtil.toast("未配置 pz_stats adjust事件token");
        }
        Log.d(TAG, "配置检查完成!");
    }
}
