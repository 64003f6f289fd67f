/*
 * Wraps ThinkingAnalyticsSDK behind the AnalyticsBase interface and gates its tracking and
 * user-property calls on an IRateControl, which decides whether analytics is on and which event
 * types may be sent. Callers first run init to create the SDK instance, then start to attach the
 * control and listener. That initialization sets super properties and may enable auto-tracking.
 * Foreground time is measured with System.nanoTime between activity resume and pause and kept in
 * UserPrefs under label-prefixed keys, as a running session total and as time since the last
 * tracked event, which each event path resets to zero. Most SDK calls are posted through
 * AppContext.run and check the instance again inside the posted block.
 */
package com.melteno.analytics.thinkingdata;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.TDOverWritableEvent;
import cn.thinkingdata.android.TDPresetProperties;
import cn.thinkingdata.android.TDUpdatableEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.melteno.analytics.base.AnalyticsBase;
import com.melteno.analytics.thinkingdata.control.IRateControl;
import com.melteno.common.ActivityLifecycleCallbacks;
import com.melteno.common.AppContext;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsThinkingData extends AnalyticsBase {

    /**
     * Set once initThinkingData gets past the isOn check and never cleared, so later start calls
     * return early.
     */
    private boolean mIsInitialized = false;
    /**
     * Makes enableAutoTrack install the SDK callback at most once. It is set before the instance
     * null check, so a missing instance still consumes the single attempt.
     */
    private boolean mIsAutoTracked = false;

    /**
     * Monotonic reference point up to which foreground time has already been counted. 0 means
     * there is no reference yet, and then updateSessionTime does nothing.
     */
    private long mLastTimeNanos = 0;

    /**
     * Supplied once by start. While null, isOn and isEventOnWithType return false and getEventType
     * falls back to "biz".
     */
    private IRateControl mControl = null;
    /**
     * Optional hook that may replace the parameters of events sent through track(String,
     * JSONObject). Other track variants bypass it.
     */
    private ThinkingDataListener mListener = null;
    /**
     * Login handlers run only after an actual SDK login or logout inside the posted block.
     */
    private final Event<ThinkingDataLoginHandler> mLoginEvents = new Event<>();
    /**
     * Account-id listeners run on every login call, even when analytics is off or the id is empty.
     */
    private final Event<ThinkingDataAccountIdListener> mAccountIdEvents = new Event<>();

    /**
     * Created by init and reused afterwards. While it is null, most methods skip the SDK call
     * without error.
     */
    private ThinkingAnalyticsSDK mInstance = null;

    private boolean mEnableTrackRevenue = false;
    /**
     * When true, paramsWithEventType adds the control's event type to every event sent through it.
     */
    private boolean mEnableTrackEventType = false;

    private static final String BUNDLE_ID = "#bundle_id";
    private static final String VERSION_CODE = "version_code";
    private static final String LAST_EVENT_SESSION_TIME = "last_event_session_time";
    /**
     * Used as the super property and auto-track property name. SESSION_TIME_KEY holds the same
     * text, but it serves only as the base of the preference key.
     */
    public static final String SESSION_TIME = "current_session_time";

    public static final String DAILY_OPEN_TIMES = "daily_open_times";
    private static final String SESSION_TIME_KEY = "current_session_time";
    private static final String LAST_EVENT_SESSION_TIME_KEY = "last_event_session_time";
    private static final String TA_ACCOUNT_ID_KEY = "ta_account_id";

    private static final String COUNTRY_CODE = "country_code";

    /**
     * Preference keys built by the constructor, so instances with different labels keep separate
     * session totals and account ids.
     */
    private String mSession_time_key = "";
    private String mLast_event_session_time_key = "";
    private String mTa_account_id_key = "";

    /**
     * Ad-id super properties that initThinkingData removes whenever it gets past the isOn check.
     */
    private static final String PLAYING_AD_ID = "playing_ad_id";
    private static final String LAST_AD_ID = "last_ad_id";

    public String TAG = "AnalyticsThinkingData";

    /**
     * DEFAULT keeps the bare keys. Any other label adds its toString plus "_" in front, so a label
     * printing "X" stores the session total under "X_current_session_time" and uses the tag
     * "AnalyticsThinkingData-X".
     */
    public AnalyticsThinkingData(TALabel label) {
        String str = "";
        if (label != TALabel.DEFAULT) {
            str = String.format("%s_", label.toString());
        }
        mSession_time_key = String.format("%s%s", str, SESSION_TIME_KEY);
        mLast_event_session_time_key = String.format("%s%s", str, LAST_EVENT_SESSION_TIME_KEY);
        mTa_account_id_key = String.format("%s%s", str, TA_ACCOUNT_ID_KEY);

        TAG = String.format("%s-%s", "AnalyticsThinkingData", label);
    }

    /**
     * True only when initialization has run and the control is still on, so turning the control
     * off makes this false without undoing anything.
     */
    public boolean isInitialized() {
        return mIsInitialized && isOn();
    }

    /**
     * Idempotent: once an instance exists, later calls are ignored, even calls with a different
     * appId or server URL.
     */
    public void init(String appId, String serverUrl) {
        if (mInstance != null) {
            return;
        }
        // In debug mode a missing id or URL fails loudly. Otherwise it is logged, and the instance
        // stays null, so start later refuses to run.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl)) {
            if (isDebug()) {
                throw new RuntimeException("TA AppId or ServerUrl is null");
            }

            Log.e(TAG, " TA AppId or ServerUrl is null");
            return;
        }

        TDConfig config = TDConfig.getInstance(AppContext.getContext(), appId, serverUrl);
        // Debug mode is chosen from isDebug, and SDK logging follows isLog.
        config.setMode(isDebug() ? TDConfig.ModeEnum.DEBUG : TDConfig.ModeEnum.NORMAL);
        ThinkingAnalyticsSDK.enableTrackLog(isLog());
        mInstance = ThinkingAnalyticsSDK.sharedInstance(config);
    }

    /**
     * Requires a prior successful init. Only the first control is kept, and the listener passed
     * alongside a later control is dropped as well.
     */
    public void start(IRateControl control, ThinkingDataListener listener) {
        if (mInstance == null) {
            Log.e(TAG, "TA 未预初始化");
            return;
        }
        if (mControl != null) {
            return;
        }

        mControl = control;
        mListener = listener;
        start();
    }

    /**
     * Shared by the public start and userEnable. It does nothing once initialized or while no
     * control is attached.
     */
    private void start() {
        if (mIsInitialized || mControl == null) {
            return;
        }

        initThinkingData();
    }

    private void initThinkingData() {

        // To register ActivityLifecycleCallbacks with the application.
        Application application = (Application) AppContext.getContext();
        // Registration comes before the isOn check, so time is tracked even while analytics is
        // off. A new callback pair is added on every pass through here.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resetting the reference on resume keeps background time, between a pause and the
                // next resume, out of the totals.
                mLastTimeNanos = System.nanoTime();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Adds the foreground time since the last reference point when an activity pauses.
                updateSessionTime();
            }
        });

        // When the control is off, initialization stops here and can be repeated later through
        // userEnable.
        if (!isOn()) {
            return;
        }

        mIsInitialized = true;
        Log.i(TAG, " init success, VERSION: 1.1.2-server-control");

        // Seeds the reference if no activity has resumed yet, so time from now on can be counted.
        if (mLastTimeNanos == 0) {
            mLastTimeNanos = System.nanoTime();
        }

        // Removes these two ad-id super properties each time initialization gets this far.
        unsetSuperProperty(LAST_AD_ID, PLAYING_AD_ID);

        // Stored times are milliseconds but are sent as whole seconds, so a stored 125400 becomes
        // 125.
        JSONObject superProps = new JSONObject();
        try {
            PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            superProps.put(VERSION_CODE, packageInfo.versionCode);
            superProps.put(SESSION_TIME, getSessionTime() / 1000);
            superProps.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
            superProps.put(DAILY_OPEN_TIMES, Info.getAppOpenTime());
            superProps.put(COUNTRY_CODE, Info.getCountryCode());

            if (!TextUtils.isEmpty(Info.getBundleId())) {
                superProps.put(BUNDLE_ID, Info.getBundleId());
            }

        } catch (Exception e) {
            // A failure, for example from the package lookup, leaves superProps holding whatever
            // was put before it, and that partial object is still applied below.
            Log.e(TAG, " init setSuperProps fail: " + e.getLocalizedMessage());
        }

        setSuperProperty(superProps);

        // Asks the SDK to calibrate event timestamps against an NTP server before auto-tracking
        // starts.
        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com");
        // Auto-tracking is enabled here only when a country code is known. userEnable enables it
        // without this condition.
        if (!Info.getCountryCode().isEmpty()) {
            enableAutoTrack();
        }
    }

    /**
     * Persisted cumulative foreground time in milliseconds, defaulting to 0. This class only adds
     * to it and never resets it.
     */
    public long getSessionTime() {
        return UserPrefs.getLongForKey(mSession_time_key, 0);
    }

    /**
     * The value is persisted even before init. It reaches the SDK as a super property only once an
     * instance exists.
     */
    public void setSessionTime(long time) {
        UserPrefs.setLongForKey(mSession_time_key, time);
        if (mInstance == null) {
            return;
        }
        JSONObject superProps = new JSONObject();
        try {
            superProps.put(SESSION_TIME, getSessionTime() / 1000);
            setSuperProperty(superProps);
        } catch (JSONException e) {
            Log.e(TAG, " setSessionTime error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Foreground milliseconds since the last tracked event. Each event path sets it back to 0
     * after sending.
     */
    public long getLastEventSessionTime() {
        return UserPrefs.getLongForKey(mLast_event_session_time_key, 0);
    }

    public void setLastEventSessionTime(long time) {
        UserPrefs.setLongForKey(mLast_event_session_time_key, time);
        if (mInstance == null) {
            return;
        }
        JSONObject superProps = new JSONObject();
        try {
            superProps.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
            setSuperProperty(superProps);
        } catch (JSONException e) {
            Log.e(TAG, " setLastEventSessionTime error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Folds elapsed foreground time into both persisted totals. Called on pause, before each
     * event, and from the auto-track callback.
     */
    public void updateSessionTime() {
        if (mLastTimeNanos == 0) {
            return;
        }
        long nowNanos = System.nanoTime();
        long intervalNanos = nowNanos - mLastTimeNanos;
        long intervalMillis = TimeUnit.MILLISECONDS.convert(intervalNanos, TimeUnit.NANOSECONDS);
        // Intervals under one second are not counted, and the reference is left where it was, so
        // they keep accumulating. For example, a call 600 ms after the reference returns here, and
        // a call at 1500 ms then adds 1500.
        if (intervalMillis < 1000) {
            return;
        }

        // The conversion truncates to whole milliseconds, so 1999.9 ms adds 1999.
        setSessionTime(getSessionTime() + intervalMillis);
        setLastEventSessionTime(getLastEventSessionTime() + intervalMillis);
        // The reference moves only when time was actually added, so nothing is lost or counted
        // twice.
        mLastTimeNanos = nowNanos;
    }

    /**
     * Requires initialization, an active control and an enabled "biz" event type. A refused call
     * leaves the once-flag clear so it can be retried.
     */
    public void enableAutoTrack() {
        if (mIsAutoTracked) {
            return;
        }

        if (!mIsInitialized || !isOn()) {
            return;
        }

        if (!isEventOnWithType("biz")) {
            return;
        }

        mIsAutoTracked = true;

        // Only install, end and crash events are auto-tracked.
        List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>();
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        if (mInstance != null) {
            // Before each auto-tracked event, the callback updates session time, attaches both
            // totals in seconds and restarts the since-last-event count.
            mInstance.enableAutoTrack(eventTypeList, (eventType, existingProperties) -> {
                if (isLog()) {
                    Log.i(TAG, " enableAutoTrack finished");
                }
                updateSessionTime();
                try {
                    existingProperties.put(SESSION_TIME, getSessionTime() / 1000);
                    existingProperties.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
                    // Runs only when both properties were added, so a failed event does not reset
                    // the count.
                    setLastEventSessionTime(0);
                } catch (JSONException e) {
                    Log.e(TAG, " enableAutoTrack fail: " + e.getLocalizedMessage());
                    // On failure the callback returns null instead of the partially filled
                    // properties.
                    return null;
                }
                return existingProperties;
            });
        }
    }

    /**
     * False when no control is attached. Otherwise the control decides.
     */
    public boolean isUserEnabled() {
        if (mControl != null) {
            return mControl.isUserEnabled();
        }

        return false;
    }

    /**
     * Kept only for the AnalyticsBase contract and does nothing.
     */
    @Override
    @Deprecated
    public void clearUserProperty() {

    }

    /**
     * Runs on AppContext. After updating the control, turning analytics on here completes any
     * pending initialization and auto-tracking.
     */
    public void userEnable(boolean enable) {

        AppContext.run(() -> {
            if (mControl == null) {
                return;
            }
            mControl.userEnable(enable);
            if (isOn()) {
                start();
                enableAutoTrack();
            }
        });
    }

    /**
     * The on and event-type checks run on the calling thread, while session update, listener and
     * send happen inside the posted block.
     */
    @Override
    public void track(String event, JSONObject params) {
        if (!isOn()) {
            return;
        }

        // getEventType maps the event name through the control, so individual event names can be
        // disabled.
        if (!isEventOnWithType(getEventType(event))) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance == null) {
                return;
            }

            updateSessionTime();

            JSONObject finalParams = params;
            if (mListener != null) {

                // The listener gets a copy, so changes it makes never reach the caller's object.
                JSONObject params2 = params != null ? cloneEventParameters(params) : params;
                // The listener's return value replaces the parameters, including a null return.
                finalParams = mListener.onWillTrackEvent(event, params2);
            }

            trackEvent(event, finalParams);

            // Resets the since-last-event count only after the event was handed to trackEvent.
            setLastEventSessionTime(0);
        });
    }

    /**
     * Deep copy by JSON round trip. It returns null on null input or parse failure.
     */
    private JSONObject cloneEventParameters(JSONObject presetParams) {
        if (presetParams == null) {
            return null;
        }

        try {
            return new JSONObject(presetParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to clone event parameters", e);
            return null;
        }
    }

    /**
     * Posts again through AppContext.run and does not check the instance itself.
     */
    private void trackEvent(String event, JSONObject params) {

        AppContext.run(() -> {
            mInstance.track(event, paramsWithEventType(event, params));
            if (isLog()) {
                // paramsWithEventType builds a new object each call, so the logged parameters are
                // a separate copy from the ones sent.
                Log.i(TAG, " track finished: " + event + " " + paramsWithEventType(event, params));
            }
        });

    }

    /**
     * Skips the event-type gate, the listener and session-time updates, and is checked only
     * against isOn.
     */
    public void trackGlobalEvent(String event, JSONObject params) {
        if (!isOn()) {
            return;
        }

        trackEvent(event, params);
    }

    /**
     * Strings of two characters or fewer, such as "{}" or "", and null are sent as an empty
     * object. Parse errors are logged and nothing is tracked.
     */
    public void track(String event, String params) {
        if(params != null && params.length() > 2) {
            try {
                track(event, new JSONObject(params));

            } catch (JSONException e) {
                Log.e(TAG, " track stringToJson fail: " + e.getLocalizedMessage());
            }
        } else {
            track(event, new JSONObject());
        }
    }

    /**
     * Sent as a TDFirstEvent with no listener hook. It otherwise follows the same gating and
     * session-time steps as track.
     */
    public void trackFirstEvent(String event, JSONObject params) {
        if (!isOn()) {
            return;
        }

        if (!isEventOnWithType(getEventType(event))) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDFirstEvent(event, paramsWithEventType(event, params)));
                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG, " trackFirstEvent finished: " + event + " " + paramsWithEventType(event, params));
                }
            }
        });
    }

    /**
     * Uses the same string rules as track(String, String).
     */
    public void trackFirstEvent(String event, String params) {
        if (params != null && params.length() > 2) {
            try {
                trackFirstEvent(event, new JSONObject(params));

            } catch (JSONException e) {
                Log.e(TAG, " trackFirstEvent stringToJson fail: " + e.getLocalizedMessage());
            }
        } else {
            trackFirstEvent(event, new JSONObject());
        }
    }

    /**
     * Sent as a TDUpdatableEvent keyed by eventId, with no listener hook.
     */
    public void trackUpdatableEvent(String event, JSONObject params, String eventId) {
        if (!isOn()) {
            return;
        }

        if (!isEventOnWithType(getEventType(event))) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDUpdatableEvent(event, paramsWithEventType(event, params), eventId));
                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG, " trackUpdatableEvent finished: " + event + " " + paramsWithEventType(event, params));
                }
            }
        });
    }

    /**
     * Uses the same string rules as track(String, String).
     */
    public void trackUpdatableEvent(String event, String params, String eventId) {
        if (params != null && params.length() > 2) {
            try {
                trackUpdatableEvent(event, new JSONObject(params), eventId);

            } catch (JSONException e) {
                Log.e(TAG, " trackUpdatableEvent stringToJson fail: " + e.getLocalizedMessage());
            }
        } else {
            trackUpdatableEvent(event, new JSONObject(), eventId);
        }
    }

    /**
     * Sent as a TDOverWritableEvent keyed by eventId, with no listener hook.
     */
    public void trackOverWritableEvent(String event, JSONObject params, String eventId) {
        if (!isOn()) {
            return;
        }

        if (!isEventOnWithType(getEventType(event))) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDOverWritableEvent(event, paramsWithEventType(event, params), eventId));
                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG, " trackOverWritableEvent finished: " + event + " " + paramsWithEventType(event, params));
                }
            }
        });
    }

    /**
     * Uses the same string rules as track(String, String).
     */
    public void trackOverWritableEvent(String event, String params, String eventId) {
        if (params != null && params.length() > 2) {
            try {
                trackOverWritableEvent(event, new JSONObject(params), eventId);

            } catch (JSONException e) {
                Log.e(TAG, " trackOverWritableEvent stringToJson fail: " + e.getLocalizedMessage());
            }
        } else {
            trackOverWritableEvent(event, new JSONObject(), eventId);
        }
    }

    /**
     * This and the next two overrides are no-ops kept for the AnalyticsBase contract.
     */
    @Override
    @Deprecated
    public void recordException(String eventName) {

    }

    @Override
    @Deprecated
    public void recordException(Throwable throwable) {

    }

    @Override
    @Deprecated
    public void setCrashlyticsCustomKey(String key, String value) {

    }

    /**
     * Always null. User properties are not read back from the SDK here.
     */
    @Override
    @Deprecated
    public JSONObject getUserProperty() {
        return null;
    }

    /**
     * Null until init has created the instance.
     */
    public TDPresetProperties getPresetProperty() {
        if (mInstance == null) {
            return null;
        }
        return mInstance.getPresetProperties();
    }

    /**
     * Sent only while the control is on. The SDK call is posted and skipped if the instance is
     * still missing.
     */
    @Override
    public void setUserProperty(JSONObject params) {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_set(params);
                if (isLog()) {
                    Log.i(TAG, " setUserProperty finished: " + params);
                }
            }
        });
    }

    /**
     * Unlike the track string overloads, there is no length shortcut. The string must parse as a
     * JSON object or nothing is sent.
     */
    public void setUserProperty(String params) {
        if (!isOn()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);
            setUserProperty(json);
        } catch (JSONException e) {
            Log.e(TAG, " setUserProperty stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes numeric increments to the SDK's user_add under the same on-check and posting as
     * setUserProperty.
     */
    public void userAdd(JSONObject params) {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_add(params);
                if (isLog()) {
                    Log.i(TAG, " userAdd finished: " + params);
                }
            }
        });
    }

    /**
     * Same parsing rule as setUserProperty(String).
     */
    public void userAdd(String params) {
        if (!isOn()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);
            userAdd(json);
        } catch (JSONException e) {
            Log.e(TAG, " userAdd stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes the named user properties in one SDK call.
     */
    @Override
    public void unsetUserProperty(String... params) {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_unset(params);
                if (isLog()) {
                    Log.i(TAG, " unsetUserProperty finished: " + Arrays.toString(params));
                }
            }
        });
    }

    /**
     * Expects a JSON array of property names, for example ["a","b"], which unsets both.
     */
    public void unsetUserProperty(String params) {
        if (!isOn()) {
            return;
        }

        try {
            JSONArray json = new JSONArray(params);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(json.getString(i));
            }

            // An empty array results in no SDK call.
            if (!list.isEmpty()) {
                unsetUserProperty(list.toArray(new String[0]));
            }

        } catch (JSONException e) {
            Log.e(TAG, " unsetUserProperty stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes values to the SDK's user_append under the same gating as setUserProperty.
     */
    public void userAppend(JSONObject params) {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_append(params);
                if (isLog()) {
                    Log.i(TAG, " userAppend finished: " + params);
                }
            }
        });
    }

    /**
     * Same parsing rule as setUserProperty(String).
     */
    public void userAppend(String params) {
        if (!isOn()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);
            userAppend(json);
        } catch (JSONException e) {
            Log.e(TAG, " userAppend stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes values to the SDK's user_setOnce under the same gating as setUserProperty.
     */
    @Override
    public void setOnceUserProperty(JSONObject params) {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_setOnce(params);
                if (isLog()) {
                    Log.i(TAG, " setOnceUserProperty finished: " + params);
                }
            }
        });
    }

    /**
     * Same parsing rule as setUserProperty(String).
     */
    public void setOnceUserProperty(String params) {
        if (!isOn()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(params);
            setOnceUserProperty(json);
        } catch (JSONException e) {
            Log.e(TAG, " setOnceUserProperty stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Null until init has created the instance.
     */
    @Override
    public JSONObject getSuperProperty() {
        if (mInstance == null) {
            return null;
        }
        return mInstance.getSuperProperties();
    }

    /**
     * Not gated on isOn, so initialization and the session-time setters can update super
     * properties even while analytics is off.
     */
    @Override
    public void setSuperProperty(JSONObject params) {
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.setSuperProperties(params);
                if (isLog()) {
                    Log.i(TAG, " setSuperProperty finished: " + params);
                }
            }
        });
    }

    /**
     * Parse errors are logged and no properties change.
     */
    public void setSuperProperty(String params) {
        try {
            JSONObject json = new JSONObject(params);
            setSuperProperty(json);
        } catch (JSONException e) {
            Log.e(TAG, " setSuperProperty stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes each named property with its own SDK call inside one posted block.
     */
    @Override
    public void unsetSuperProperty(String... params) {
        AppContext.run(() -> {
            if (mInstance != null) {
                for (String param : params) {
                    mInstance.unsetSuperProperty(param);
                    if (isLog()) {
                        Log.i(TAG, " unsetSuperProperty finished: " + param);
                    }
                }
            }
        });
    }

    /**
     * Not gated on isOn, like the other super property methods.
     */
    @Override
    public void clearSuperProperty() {

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.clearSuperProperties();
                if (isLog()) {
                    Log.i(TAG, " clearSuperProperty finished");
                }
            }
        });
    }

    /**
     * Returns an empty string rather than null when there is no instance or no device id.
     */
    @Override
    public String getDeviceId() {
        return mInstance != null && mInstance.getDeviceId() != null ? mInstance.getDeviceId() : "";
    }

    /**
     * Read from preferences, so it survives restarts. login stores it and logout clears it.
     */
    @Override
    public String getAccountId() {
        return UserPrefs.getStringForKey(mTa_account_id_key, "");
    }

    /**
     * Returns an empty string rather than null when there is no instance or no distinct id.
     */
    @Override
    public String getGuestId() {
        return mInstance != null && mInstance.getDistinctId() != null ? mInstance.getDistinctId() : "";
    }

    @Override
    public void login(String accountId) {
        AppContext.run(() -> {
            // Posted before the isOn check, so account-id listeners hear every login request.
            mAccountIdEvents.notifyListeners(listener -> listener.onAccountId(accountId));
        });

        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            // An empty id is neither sent to the SDK nor stored.
            if (mInstance != null && !accountId.isEmpty()) {
                mInstance.login(accountId);
                if (isLog()) {
                    Log.i(TAG, " login finished: " + accountId);
                }
                mLoginEvents.notifyListeners(handler -> handler.onLoggedIn(accountId));
                // Stored only after the SDK login and the login handlers have run.
                UserPrefs.setStringForKey(mTa_account_id_key, accountId);
            }
        });
    }

    /**
     * Gated on isOn and the instance. When skipped, the stored account id remains.
     */
    @Override
    public void logout() {

        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.logout();
                if (isLog()) {
                    Log.i(TAG, " logout finished");
                }
                mLoginEvents.notifyListeners(ThinkingDataLoginHandler::onLoggedOut);
                // Clearing the stored id makes getAccountId return an empty string.
                UserPrefs.setStringForKey(mTa_account_id_key, "");
            }
        });
    }

    /**
     * Gated on isOn and posted, like the user property methods.
     */
    public void userDelete() {
        if (!isOn()) {
            return;
        }

        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_delete();
                if (isLog()) {
                    Log.i(TAG, " userDelete finished");
                }
            }
        });
    }

    /**
     * Central gate used by almost every public method. It is false while no control is attached.
     */
    public synchronized boolean isOn() {
        return mControl != null && mControl.isOn();
    }

    /**
     * False without a control, which blocks every typed event and auto-tracking.
     */
    public boolean isEventOnWithType(String type) {
        return mControl != null && mControl.isEventOnWithType(type);
    }

    /**
     * Stored flag only. It is read by callers through isEnableTrackRevenue.
     */
    public void setEnableTrackRevenue(boolean enable) {
        mEnableTrackRevenue = enable;
    }

    public boolean isEnableTrackRevenue() {
        return mEnableTrackRevenue;
    }

    public void setEnableTrackEventType(boolean enable) {
        mEnableTrackEventType = enable;
    }

    public boolean isEnableTrackEventType() {
        return mEnableTrackEventType;
    }

    /**
     * Asks the control to classify the event name, and uses "biz" when there is no control.
     */
    private String getEventType(String event) {
        return mControl != null ? mControl.getEventType(event) : "biz";
    }

    /**
     * Leaves the parameters untouched unless event-type tracking is enabled.
     */
    private JSONObject paramsWithEventType(String event, JSONObject params) {
        if (!isEnableTrackEventType()) {
            return params;
        }

        try {
            // Works on a copy so the caller's object gains no extra key. Null parameters start
            // from an empty object.
            JSONObject json = params != null ? new JSONObject(params.toString()) : new JSONObject();
            json.put("server_event_type", getEventType(event));
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to clone event parameters", e);
            // A failed copy sends the event with null parameters.
            return null;
        }
    }

    /**
     * Forwards to the SDK's flush directly, without the on-check or posting.
     */
    public void flush() {
        if (mInstance != null) {
            mInstance.flush();
        }
    }

    /**
     * Handlers are called on successful login and on logout.
     */
    public void addLoginEvent(ThinkingDataLoginHandler loginHandler) {
        mLoginEvents.addListener(loginHandler);
    }

    public void removeLoginEvent(ThinkingDataLoginHandler loginHandler) {
        mLoginEvents.removeListener(loginHandler);
    }

    public void addAccountIdEvent(ThinkingDataAccountIdListener accountIdListener) {
        mAccountIdEvents.addListener(accountIdListener);
    }

    public void removeAccountIdEvent(ThinkingDataAccountIdListener accountIdListener) {
        mAccountIdEvents.removeListener(accountIdListener);
    }

    /**
     * Returns the listener attached by start, or null.
     */
    public ThinkingDataListener getListener() {
        return mListener;
    }
}
