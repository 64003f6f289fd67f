/*
 * Single entry point that wires analytics, native sessions, monitoring and app lifecycle together
 * in a fixed order. initBaseLink first initializes analytics once, validating the app id and sign
 * key, then installs a session delegate whose start and heartbeat callbacks push the session id
 * and duration as super properties and emit a session start event. Only after that are the native
 * session layer initialized and configured, monitoring started once, and foreground and background
 * changes routed to both SnapshotCollector and BaseLink. The static flags are shared across calls:
 * they make analytics and monitor setup run at most once per process and freeze the test-server
 * choice once analytics is up.
 */
package com.melteno.baselink;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.baselink.analytics.BaseLinkAnalyticsConfig;
import com.melteno.baselink.control.BaseLinkAnalyticsControl;
import com.melteno.baselink.monitor.MonitorManager;
import com.melteno.baselink.monitor.SnapshotCollector;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.baselink.session.SessionDelegate;
import com.melteno.common.AppContext;

import org.json.JSONObject;

/**
 * BaseLink 统一对外入口，收拢埋点、会话、监控初始化等能力。
 */
public class BaseLinkHelper {

    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkHelper] ";

    /**
     * Set only after BaseLinkAnalytics.init returns, so a failed init can be retried by calling
     * initBaseLink again.
     */
    private static boolean sAnalyticsInitialized = false;
    private static boolean sMonitorInitialized = false;
    /**
     * Read once, in initAnalyticsIfNeeded, when the analytics config is built.
     */
    private static boolean sUseTestServer = false;

    /**
     * 埋点事件监听（由业务层实现）。
     */
    public interface AnalyticsEventListener {
        /**
         * Receives the same JSONObject instances that were just passed to BaseLinkAnalytics, so
         * changes made here affect those objects too.
         */
        void onTrack(String eventName, JSONObject properties);
        void onSetSuperProperties(JSONObject properties);
    }


    // ============================ 埋点相关 ============================

    /**
     * 发送普通埋点事件
     */
    public static void track(String eventName) {
        BaseLinkAnalytics.track(eventName);
    }

    /**
     * 发送带属性的普通埋点事件
     */
    public static void track(String eventName, JSONObject properties) {
        BaseLinkAnalytics.track(eventName, properties);
    }

    /**
     * 发送可控埋点事件
     */
    public static void controlTrack(String eventName) {
        BaseLinkAnalytics.controlTrack(eventName);
    }

    /**
     * 发送带属性的可控埋点事件
     */
    public static void controlTrack(String eventName, JSONObject properties) {
        BaseLinkAnalytics.controlTrack(eventName, properties);
    }

    /**
     * 设置超级属性（后续所有事件自动携带）
     */
    public static void setSuperProperties(JSONObject properties) {
        BaseLinkAnalytics.setSuperProperties(properties);
    }

    /**
     * 设置持久化超级属性
     */
    public static void setPersistentSuperProperties(JSONObject properties) {
        BaseLinkAnalytics.setPersistentSuperProperties(properties);
    }

    /**
     * 设置测试环境（必须在 initBaseLink 之前调用）
     *
     * @param useTestServer true=测试服务器，false=生产服务器
     */
    public static void setUseTestServer(boolean useTestServer) {
        // Once analytics is initialized, its config already holds the earlier value, so a late
        // change is dropped with an error log.
        if (sAnalyticsInitialized) {
            Log.e(TAG, PREFIX + "setUseTestServer ignored, please call before initBaseLink");
            return;
        }
        sUseTestServer = useTestServer;
    }

    /**
     * 设置可控埋点 userTag
     */
    public static void setControlUserTag(String userTag) {
        BaseLinkAnalyticsControl.setUserTag(userTag);
    }

    /**
     * 初始化 BaseLink（埋点、会话、监控、生命周期）。
     *
     * @param staAppId 自有统计的 appId（必填）
     * @param signKey  自有统计的签名 key（必填）
     * @param listener 事件监听（可为 null），onTrack / onSetSuperProperties 由业务层实现
     */
    public static void initBaseLink(String staAppId, String signKey,
            final AnalyticsEventListener listener) {
        // On the first call this throws IllegalStateException for an empty staAppId or signKey; on
        // later calls it returns immediately and the arguments are not checked.
        initAnalyticsIfNeeded(staAppId, signKey);

        // The delegate is installed before initialize and configure, so it is already in place
        // when the native session layer is started.
        BaseLink.setDelegate(new SessionDelegate() {
            @Override
            public void onSessionStart(String sessionId, long beforeSessionLength, long beforeSessionEndTime) {
                // Duration 0 is pushed first, so the session_start event tracked just after
                // already carries the new dgSessionId as a super property.
                updateSessionProperty(sessionId, 0L, listener);

                // For example, a previous session of length 300 ending at time T yields
                // lastSessionDuration 300, lastActivityTime T and dgSessionId of the new session.
                JSONObject properties = buildSessionStartProperties(sessionId, beforeSessionLength, beforeSessionEndTime);
                // 发送 session_start 事件
                BaseLinkAnalytics.track("dg_session_start", properties);
                if (listener != null) {
                    listener.onTrack("dg_session_start", properties);
                }
            }

            @Override
            public void onHeartbeat(String sessionId, long sessionDuration, long timeSinceLastActivity) {
                // Each heartbeat replaces the super properties with the current dgSessionId and
                // thisSessionDuration, keeping later events up to date.
                updateSessionProperty(sessionId, sessionDuration, listener);
            }
        });

        // Analytics is already initialized at this point, so events fired by session callbacks
        // have a configured tracker.
        BaseLink.initialize(AppContext.getContext());
        BaseLink.setDebugMode(AppContext.getInstance().isDebug());

        SessionConfig config = new SessionConfig();
        // The products evaluate to 1200 for the session interval and 180 for the heartbeat
        // interval; the update interval is passed as the double 30.0.
        config.setSessionInterval(20 * 60);
        config.setHeartbeatInterval(3 * 60);
        config.setUpdateInterval(30.0);
        BaseLink.configure(config);

        // Guarded by sMonitorInitialized, so repeated initBaseLink calls start monitoring only
        // once.
        initMonitorIfNeeded();

        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.GameLifecycleCallbacks() {
            @Override
            public void onGameDidResume(Activity activity) {
                // SnapshotCollector's foreground flag is updated before BaseLink is told, in both
                // the resume and pause callbacks.
                SnapshotCollector.setAppForeground(true);
                BaseLink.onEnterForeground();
            }

            @Override
            public void onGameDidPause(Activity activity) {
                SnapshotCollector.setAppForeground(false);
                BaseLink.onEnterBackground();
            }
        });

        // The setting is read with true as the default argument; when it is on, the control module
        // is started before the install event is sent.
        boolean taForwardEnable = AppConfig.getGameFunctionSetting(AppContext.getContext(), "baselink_taforward_enable", true);
        if (taForwardEnable) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, PREFIX + " baselink_taforward_enable");
            }
            BaseLinkAnalyticsControl.start();
            BaseLinkAnalytics.sendInstallEvent();
        } else {
            if (AppContext.getInstance().isEnableLog()) {
                Log.d(TAG, PREFIX + " baselink_taforward_disable");
            }
        }
    }

    /**
     * 会话开始或心跳时，构建自定义属性并推送到事件中心。
     */
    private static void updateSessionProperty(String sessionId, long duration, AnalyticsEventListener listener) {
        // The same properties object goes to BaseLinkAnalytics and then to the listener, in that
        // order.
        JSONObject properties = buildSessionProperties(sessionId, duration);

        // 设置超级属性，后续所有事件都会自动携带
        BaseLinkAnalytics.setSuperProperties(properties);
        if (listener != null) {
            listener.onSetSuperProperties(properties);
        }
    }

    private static JSONObject buildSessionStartProperties(String sessionId, long beforeSessionLength, long beforeSessionEndTime) {
        JSONObject properties = new JSONObject();
        // Any exception from put is swallowed, so the object may be returned with only the keys
        // added before the failure.
        try {
            properties.put("lastSessionDuration", beforeSessionLength);
            properties.put("lastActivityTime", beforeSessionEndTime);
            properties.put("dgSessionId", sessionId);
        } catch (Exception ignored) {
        }
        return properties;
    }

    private static JSONObject buildSessionProperties(String sessionId, long duration) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("dgSessionId", sessionId);
            properties.put("thisSessionDuration",  duration);
        } catch (Exception ignored) {
        }
        return properties;
    }

    private static void initAnalyticsIfNeeded(String staAppId, String signKey) {
        if (sAnalyticsInitialized) {
            return;
        }
        if (TextUtils.isEmpty(staAppId)) {
            throw new IllegalStateException("staAppId 不能为空");
        }
        if (TextUtils.isEmpty(signKey)) {
            throw new IllegalStateException("signKey 不能为空");
        }
        try {
            BaseLinkAnalyticsConfig config = new BaseLinkAnalyticsConfig(staAppId);
            config.signKey = signKey;
            config.useTestServer = sUseTestServer;
            config.debugMode = AppContext.getInstance().isDebug();
            // The app version is looked up from the context only when the config constructor left
            // it empty.
            if (TextUtils.isEmpty(config.appVersion)) {
                config.appVersion = BaseLinkAnalyticsConfig.getAppVersion(AppContext.getContext());
            }
            BaseLinkAnalytics.init(AppContext.getContext(), config);
            sAnalyticsInitialized = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("BaseLinkAnalytics 初始化失败", e);
        }
    }

    private static void initMonitorIfNeeded() {
        if (sMonitorInitialized) {
            return;
        }
        try {
            // A null second argument is passed; as with analytics, the flag is set only after init
            // returns normally.
            MonitorManager.init(AppContext.getContext(), null);
            sMonitorInitialized = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("BaseLink monitor 初始化失败", e);
        }
    }
}
