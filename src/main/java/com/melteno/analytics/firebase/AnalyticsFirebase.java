/*
 * Sends analytics events, user properties, default event parameters, user id and Crashlytics data
 * to Firebase through a lazily created singleton that implements AnalyticsBase. init must be
 * called once before most methods do anything: it sets the initialized flag, starts the Firebase
 * app, fetches the messaging token for the listener and, in log mode, prints the app instance id.
 * Every public method except crashlyticsLog and the deprecated ones either returns early while
 * uninitialized or reaches a private method that does, and defers the Firebase call to
 * AppContext.run. Inside that, calls that go through getFirebaseAnalytics are skipped when no
 * context is available. The deprecated overrides do nothing or return null.
 */
package com.melteno.analytics.firebase;

import android.os.Bundle;

import com.melteno.analytics.base.AnalyticsBase;
import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Keywords AnalyticsFirebase
 * @Desc 所有统计接口通过该类调用
 */
public class AnalyticsFirebase extends AnalyticsBase {

    public static final String TAG = "AnalyticsFirebase";

    private FirebaseAnalytics mFirebaseAnalytics = null;
    private FirebaseListener mListener = null;

    private AnalyticsFirebase() {
    }

    /**
     * Holder class whose static field is created on the first getInstance call, so the JVM's class
     * initialisation makes exactly one instance without explicit locking.
     */
    private static class SingletonAnalyticsFirebase {
        private static final AnalyticsFirebase INSTANCE = new AnalyticsFirebase();
    }

    public static AnalyticsFirebase getInstance() {
        return SingletonAnalyticsFirebase.INSTANCE;
    }

    /**
     * Returns null while AppContext has no context; otherwise creates the FirebaseAnalytics
     * instance on first use and reuses the cached one afterwards.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (AppContext.getContext() == null) {
            return null;
        }
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext());
        }
        return mFirebaseAnalytics;
    }

    /**
     * Only stores a listener while none is held, so the first non-null listener stays and later
     * calls are ignored.
     */
    public void setListener(FirebaseListener listener) {
        if (mListener == null) {
            mListener = listener;
        }
    }

    /**
     * Set to true before initFirebase runs, so a second init returns at once even if the first one
     * found no context and skipped all setup.
     */
    private boolean mIsInitialized = false;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void init() {
        if (isInitialized()) {
            return;
        }
        mIsInitialized = true;
        initFirebase();
    }

    /**
     * Fireabse相关信息初始化
     */
    private void initFirebase() {
        if (AppContext.getContext() == null) {
            return;
        }
        FirebaseApp.initializeApp(AppContext.getContext());
        // 获取渠道推送token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed token request is dropped without logging. mListener is read when
                    // the task completes, so a listener set after init still receives the token.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();
                    FirebaseListener listener = mListener;
                    if (listener != null) {
                        listener.onGetTokenDidComplete(token);
                    }
                });

        // log 模式下获取Instance id
        if (AppContext.getInstance().isEnableLog()) {
            FirebaseAnalytics firebaseAnalytics = this.getFirebaseAnalytics();
            firebaseAnalytics.getAppInstanceId()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DGLog.i(TAG, "App Instance ID: " + task.getResult());
                        }
                    });
        }
        // Reached even when the token request later fails, because both Firebase tasks complete
        // asynchronously.
        DGLog.i(TAG, "init success, VERSION: 1.3.0");
    }

    /**
     * @param eventName 事件名称
     * @param props     事件参数
     * @Desc 发送行为事件数据
     */
    public void logEvent(final String eventName, final JSONObject props) {
        if (!isInitialized()) {
            return;
        }
        // The listener may return replacement properties. If it returns null, the event is sent
        // with no parameters.
        AppContext.run(() -> {
            JSONObject fbProps = props;

            FirebaseListener listener = mListener;
            if (listener != null) {
                // 克隆props, 避免监听者修改调用方传入的对象
                fbProps = listener.onWillTrackEvent(eventName, cloneEventParameters(fbProps));
            }

            // If the JSON cannot be turned into a Bundle, the error is logged and the event is
            // still sent, with a null Bundle.
            Bundle bundle = null;
            if (fbProps != null) {
                try {
                    bundle = Util.jsonToBundle(fbProps);
                } catch (JSONException e) {
                    DGLog.e(TAG, " track fail: " + eventName);
                }
            }
            logEvent(eventName, bundle);

            if (isLog()) {
                DGLog.i(TAG, " track finished: " + eventName + " " + bundle);
            }
        });
    }

    /**
     * Makes a deep copy by printing the object to a string and parsing it back. A null input
     * returns null, and a parse failure is logged and also returns null, so the listener then
     * receives null.
     */
    private JSONObject cloneEventParameters(JSONObject props) {
        if (props == null) {
            return null;
        }
        JSONObject dest = null;
        try {
            dest = new JSONObject(props.toString());
        } catch (JSONException e) {
            DGLog.e(TAG, "Failed to clone event parameters: " + e.getMessage());
        }
        return dest;
    }

    /**
     * logEvent
     *
     * @param eventName 新增自实现事件
     * @param params    事件参数
     */
    private void logEvent(String eventName, Bundle params) {
        // Has no init check of its own; the public overload performs it before reaching here.
        AppContext.run(() -> {
            if (getFirebaseAnalytics() != null) {
                getFirebaseAnalytics().logEvent(eventName, params);
            }
        });
    }

    @Override
    public void track(String eventName, JSONObject eventProperties) {
        logEvent(eventName, eventProperties);
    }

    @Deprecated
    @Override
    public void clearUserProperty() {
    }

    @Deprecated
    @Override
    public void unsetUserProperty(String... property) {
    }

    @Deprecated
    @Override
    public JSONObject getUserProperty() {
        return null;
    }

    /**
     * @param properties 用户属性
     * @Desc 设置用户属性
     */
    @Override
    public void setUserProperty(JSONObject properties) {
        // Each value is read with getString and stored through the private overload, which checks
        // init for every key. A key that fails to read is logged and skipped, and the remaining
        // keys are still applied. properties must not be null.
        Iterator<String> iterator = properties.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                setUserProperty(key, properties.getString(key));
            } catch (JSONException e) {
                DGLog.e(TAG, " setUserProperty fail: " + e);
            }
        }
    }

    /**
     * 设置用户属性
     *
     * @param key : 属性名称
     * @param val : 属性值
     */
    private void setUserProperty(String key, final String val) {
        if (!isInitialized()) {
            return;
        }
        String userPropKey = key;
        AppContext.run(() -> {
            if (getFirebaseAnalytics() != null) {
                getFirebaseAnalytics().setUserProperty(userPropKey, val);
                if (isLog()) {
                    DGLog.i(TAG, " setUserProperty finished: " + userPropKey + " " + val);
                }
            }
        });
    }

    @Deprecated
    @Override
    public void setOnceUserProperty(JSONObject properties) {
    }

    @Deprecated
    @Override
    public JSONObject getSuperProperty() {
        return null;
    }

    @Deprecated
    @Override
    public void clearSuperProperty() {

    }

    @Deprecated
    @Override
    public void unsetSuperProperty(String... property) {

    }

    /**
     * 设置用户固定属性
     *
     * @param object 参数属性
     */
    @Override
    public void setSuperProperty(JSONObject object) {
        if (!isInitialized()) {
            return;
        }
        // A conversion failure leaves fBundle null, and null is still passed to
        // setDefaultEventParameters. Firebase treats null as clearing the default parameters.
        Bundle bundle = null;
        try {
            bundle = Util.jsonToBundle(object);
        } catch (JSONException e) {
            DGLog.e(TAG, " setSuperProperty fail: " + e);
        }
        final Bundle fBundle = bundle;
        AppContext.run(() -> {
            if (getFirebaseAnalytics() != null) {
                getFirebaseAnalytics().setDefaultEventParameters(fBundle);
                if (isLog()) {
                    DGLog.i(TAG, " setSuperProperty finished: " + (fBundle != null ? fBundle.toString() : ""));
                }
            }
        });
    }

    /**
     * Invalid JSON is logged and nothing is set. Valid JSON goes through the JSONObject overload,
     * which applies the init check.
     */
    public void setSuperProperty(String superProperty) {
        try {
            JSONObject object = new JSONObject(superProperty);
            setSuperProperty(object);
        } catch (JSONException e) {
            DGLog.e(TAG, " setSuperProperty fail: " + e);
        }
    }

    @Deprecated
    @Override
    public String getDeviceId() {
        return null;
    }

    /**
     * @param guestId user id (user account)
     * @Desc 登录设置用户数据
     */
    @Override
    public void login(final String guestId) {
        if (!isInitialized()) {
            return;
        }
        AppContext.run(() -> {
            if (getFirebaseAnalytics() != null) {
                getFirebaseAnalytics().setUserId(guestId);
                if (isLog()) {
                    DGLog.i(TAG, " login finished: " + guestId);
                }
            }
        });
    }

    /**
     * 用户登出
     */
    @Override
    public void logout() {
        if (!isInitialized()) {
            return;
        }
        AppContext.run(() -> {
            if (getFirebaseAnalytics() != null) {
                // Passing null to setUserId clears the user id that login set.
                getFirebaseAnalytics().setUserId(null);
                if (isLog()) {
                    DGLog.i(TAG, " logout finished");
                }
            }
        });
    }

    @Deprecated
    @Override
    public String getGuestId() {
        return null;
    }

    @Deprecated
    @Override
    public String getAccountId() {
        return null;
    }


    /**
     * 记录message异常信息到firebase
     *
     * @param message
     */
    @Override
    public void recordException(String message) {
        // Wraps the message in a new Throwable, so the recorded stack trace points at this call
        // rather than at the caller's failure.
        recordException(new Throwable(message));
    }

    /**
     * 记录throwable异常信息到firebase
     *
     * @param throwable
     */
    @Override
    public void recordException(Throwable throwable) {
        if (!isInitialized()) {
            return;
        }
        AppContext.run(() -> {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            if (isLog()) {
                DGLog.i(TAG, " recordException finished: " + throwable);
            }
        });
    }

    /**
     * firebase setCustomKey
     *
     * @param key
     * @param value
     */
    @Override
    public void setCrashlyticsCustomKey(String key, String value) {
        if (!isInitialized()) {
            return;
        }
        AppContext.run(() -> {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            if (isLog()) {
                DGLog.i(TAG, " setCrashlyticsCustomKey finished: " + key + " " + value);
            }
        });
    }

    public void setCrashlyticsCustomKeys(Map<String, String> params) {
        if (!isInitialized()) {
            return;
        }
        AppContext.run(() -> {
            // Collects every map entry into one builder so that Crashlytics receives all the keys
            // in a single setCustomKeys call. params must not be null.
            CustomKeysAndValues.Builder builder = new CustomKeysAndValues.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.putString(entry.getKey(), entry.getValue());
            }
            FirebaseCrashlytics.getInstance().setCustomKeys(builder.build());
            if (isLog()) {
                DGLog.i(TAG, " setCrashlyticsCustomKeys finished: " + builder.build());
            }
        });
    }

    /**
     * firebase log
     *
     * @param value
     */
    public void crashlyticsLog(String value) {
        // Unlike the other methods, this one checks neither the init flag nor the context and does
        // not use AppContext.run. An empty string is skipped, and a null value throws
        // NullPointerException.
        if(!value.isEmpty()){
            FirebaseCrashlytics.getInstance().log(value);
        }
    }
}
