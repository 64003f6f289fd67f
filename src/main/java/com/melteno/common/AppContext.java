package com.melteno.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melteno.common.callback.Callback0;
import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.scheduler.AsyncTaskExecutor;
import com.melteno.common.scheduler.SingleThreadCachedScheduler;
import com.melteno.common.scheduler.ThreadScheduler;
import com.melteno.common.util.SafeRunnable;
import com.melteno.common.util.StringUtil;
import com.melteno.common.util.Util;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Process-wide singleton that holds application context, lifecycle events,
 * and convenience utilities (thread scheduling, logging, crash reporting).
 *
 * <p>Notifies registered {@link AppLifecycleCallbacks} on Activity lifecycle
 * transitions. Provides app/game pause and resume detection, thread scheduling
 * helpers, and exception recording utilities.</p>
 */
public final class AppContext {

    /**
     * Static, so handlers added here stay registered across the whole process.
     */
    private static final Event<ExceptionHandler> exceptionHandlerEvent = new Event<>();

    /**
     * Lifecycle events for an Android application with games.
     */
    public interface AppLifecycleCallbacks {
        /** Called when app resumes (returns to foreground). */
        void onAppDidResume(Context context);
        /** Called when app pauses (goes to background). */
        void onAppDidPause(Context context);

        /** Called when a game Activity is created. */
        void onGameDidCreate(Activity activity);
        /** Called when a game Activity is destroyed. */
        void onGameDidDestroy(Activity activity);
        /** Called when a game Activity resumes. */
        void onGameDidResume(Activity activity);
        /** Called when a game Activity pauses. */
        void onGameDidPause(Activity activity);
    }

    /**
     * Adapter that provides a default implementation for all
     * {@link AppLifecycleCallbacks} methods.
     */
    public static abstract class GameLifecycleCallbacks implements AppLifecycleCallbacks {
        @Override
        public void onAppDidResume(Context context) {}

        @Override
        public void onAppDidPause(Context context) {}

        @Override
        public void onGameDidCreate(Activity activity) {}

        @Override
        public void onGameDidDestroy(Activity activity) {}

        @Override
        public void onGameDidResume(Activity activity) {}

        @Override
        public void onGameDidPause(Activity activity) {}
    }

    /**
     * Listeners are held per instance; there is only the one singleton instance.
     */
    private final Event<AppLifecycleCallbacks> appLifecycleEvent = new Event<>();

    private AppContext() {}

    /**
     * Singleton holder.
     */
    private static class Instance {
        /**
         * Holder class: the JVM creates INSTANCE on the first getInstance call, once and
         * thread-safely.
         */
        private static final AppContext INSTANCE = new AppContext();
    }

    public static AppContext getInstance() {
        return Instance.INSTANCE;
    }

    /** Returns the CommonSdk version string. */
    public static String getVersion() {
        return "0.3.1";
    }

    private AppConfig appConfig;
    private WeakReference<Activity> activityRef;
    private Context appContext;
    private Handler handler;
    /**
     * Counts started Activities of every class, not only the game Activity.
     */
    private int nActivity = 0;
    /**
     * Starts true, so before any Activity starts the app reads as stopped and the game as paused.
     */
    private boolean isAppDidStop = true;
    private boolean isGameDidPause = true;
    private boolean isAppPausedByUser = false;
    private DeviceInfo deviceInfo;
    private ThreadScheduler scheduler;

    /** Initializes AppContext with the given config. */
    public void onCreate(AppConfig appConfig) {
        onCreate(appConfig, null);
    }

    /** Initializes AppContext with the given config and a callback for the metadata cache. */
    public void onCreate(AppConfig appConfig, Callback0 callback) {
        // appConfig is dereferenced directly, so a null config throws here.
        this.appConfig = appConfig;
        if (this.appConfig.context != null) {
            this.appContext = appConfig.context.getApplicationContext();
        }
        // getHandler may already have created it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (this.appConfig.enableLog) {
            Log.getInstance().setLogLevel(LogLevel.DEBUG, true);
        }

        DGLog.i("CommonSdk", StringUtil.format("%s version=%s", "CommonSdk", getVersion()));

        Context context = appConfig.context;
        // Register Activity lifecycle callbacks if context is an Application
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (isGameActivity(activity)) {
                        // Only the first game Activity created is kept; a later one replaces it
                        // only after the tracked one is destroyed.
                        if (activityRef == null) {
                            setActivity(activity);
                        }
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onGameDidCreate(activity));
                    }
                }

                public void onActivityDestroyed(Activity activity) {
                    if (isGameActivity(activity)) {
                        // Cleared only when the destroyed Activity is the tracked one, so
                        // destroying another instance keeps the reference.
                        if (activityRef != null && activityRef.get() == activity) {
                            activityRef = null;
                        }
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onGameDidDestroy(activity));
                    }
                }

                public void onActivityStarted(Activity activity) {
                    nActivity += 1;
                    isAppDidStop = false;

                    // Fires only on the 0 to 1 transition. Switching from A to B starts B (count
                    // 2) before stopping A (count 1), so neither resume nor pause fires.
                    if (1 == nActivity) {
                        // App resume to foreground
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onAppDidResume(context));
                    }
                }

                public void onActivityStopped(Activity activity) {
                    nActivity -= 1;
                    if (nActivity == 0) {
                        // App pause to background
                        isAppDidStop = true;
                        // Cleared again by the next resumed Activity of any class.
                        isAppPausedByUser = true;
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onAppDidPause(context));
                    }
                }

                public void onActivityResumed(Activity activity) {
                    if (isGameActivity(activity)) {
                        isGameDidPause = false;
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onGameDidResume(activity));
                    }
                    isAppPausedByUser = false;
                }

                public void onActivityPaused(Activity activity) {
                    if (isGameActivity(activity)) {
                        isGameDidPause = true;
                        appLifecycleEvent.notifyListeners(callbacks -> callbacks.onGameDidPause(activity));
                    }
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            });
        }

        // Runs after listener registration; callback may be null.
        Util.initMetaDataCache(callback);
    }

    /** Returns the main thread Handler (lazily created). */
    public Handler getHandler() {
        // Not synchronized; whichever thread calls first creates it, always bound to the main
        // looper.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Returns the (lazily created) thread scheduler for background work. */
    public ThreadScheduler getScheduler() {
        if (scheduler == null) {
            // One shared scheduler for submit and the delayed submit.
            scheduler = new SingleThreadCachedScheduler("AppContext");
        }
        return scheduler;
    }

    /** Returns true if debug mode is enabled. */
    public boolean isDebug() {
        // false until onCreate has set a config.
        return appConfig != null ? appConfig.isDebug() : false;
    }

    /** Returns true if logging is enabled. */
    public boolean isEnableLog() {
        return appConfig != null ? appConfig.isEnableLog() : false;
    }

    /** Returns the {@link AppConfig} used to initialize this instance. */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** Returns the (lazily created) {@link DeviceInfo} instance. */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // Needs onCreate first; with no config this throws NullPointerException.
            deviceInfo = new DeviceInfo(appConfig.context);
        }
        return deviceInfo;
    }

    /** Returns true if the given Activity is the configured game Activity. */
    public boolean isGameActivity(Activity activity) {
        if (appConfig == null || appConfig.getGameActivity() == null) {
            return false;
        }

        if (activity == null) {
            return false;
        }

        // Compares the fully qualified class name exactly, so a subclass of the game Activity does
        // not match.
        return appConfig.getGameActivity().equals(activity.getClass().getName());
    }

    /** Returns the current game Activity (may be null). */
    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /** Sets the current game Activity (weak reference). */
    public void setActivity(Activity activity) {
        // Weak reference so the Activity can be collected; getActivity may then return null.
        activityRef = new WeakReference<>(activity);
    }

    /** Returns true if the app is currently in the background (fully paused). */
    public boolean isAppDidPause() {
        return isAppDidStop;
    }

    /** Returns true if the app went to the background and has not resumed an Activity since. */
    public boolean isAppPausedByUser() {
        return isAppPausedByUser;
    }

    /** Returns true if the game Activity is currently paused. */
    public boolean isGameDidPause() {
        return isGameDidPause;
    }

    /** Registers an {@link AppLifecycleCallbacks} listener. */
    public void registerAppLifecycleCallbacks(AppLifecycleCallbacks caller) {
        appLifecycleEvent.addListener(caller);
    }

    /** Unregisters an {@link AppLifecycleCallbacks} listener. */
    public void unregisterAppLifecycleCallbacks(AppLifecycleCallbacks caller) {
        appLifecycleEvent.removeListener(caller);
    }

    /** Static convenience to get the application Context. */
    public static Context getContext() {
        // The config's context is preferred over the application context stored in onCreate.
        if (getInstance().appConfig != null) {
            return getInstance().appConfig.getContext();
        }
        return getInstance().appContext;
    }

    /** Adds a global exception handler (in addition to the one from {@link AppConfig}). */
    public static void addExceptionHandler(ExceptionHandler handler) {
        exceptionHandlerEvent.addListener(handler);
    }

    /** Removes a global exception handler. */
    public static void removeExceptionHandler(ExceptionHandler handler) {
        exceptionHandlerEvent.removeListener(handler);
    }

    // ===== Static convenience methods =====

    /** Static shortcut for {@link #isDebug()}. */
    public static boolean getDebug() {
        return getInstance().isDebug();
    }

    /** Static shortcut for {@link #isEnableLog()}. */
    public static boolean getEnableLog() {
        return getInstance().isEnableLog();
    }

    /** Runs the task immediately if on the main thread, otherwise posts it. */
    public static void run(Runnable run) {
        // On the main thread the task runs inline, before this call returns.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            new SafeRunnable(run).run();
        } else {
            getInstance().getHandler().post(new SafeRunnable(run));
        }
    }

    /** Posts the task to the main thread. */
    public static void post(Runnable run) {
        getInstance().getHandler().post(new SafeRunnable(run));
    }

    /** Posts the task to the main thread after a delay. */
    public static void postDelayed(Runnable run, long delayMillis) {
        getInstance().getHandler().postDelayed(new SafeRunnable(run), delayMillis);
    }

    /** Runs the task in a background thread, or directly if already off the main thread. */
    public static void async(Runnable run) {
        // Off the main thread the task runs inline on the caller's thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new SafeRunnable(run).run();
            return;
        }
        new AsyncTaskExecutor<Object, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                // objects[0] is the SafeRunnable passed to execute below.
                Runnable run = (Runnable) objects[0];
                run.run();
                return null;
            }
        }.execute(new SafeRunnable(run));
    }

    /** Submits the task to the single-thread scheduler. */
    public static void submit(Runnable run) {
        getInstance().getScheduler().submit(new SafeRunnable(run));
    }

    /** Schedules the task after a delay. */
    public static void submit(Runnable run, long delay) {
        getInstance().getScheduler().schedule(new SafeRunnable(run), delay);
    }

    /** Records a message as a throwable to all registered exception handlers. */
    public static void recordException(String message) {
        // The stack trace of this Throwable starts here, not at the caller.
        recordException(new Throwable(message));
    }

    public static void recordException(Throwable exception) {
        // Before onCreate exceptions are dropped and no handler sees them.
        if (getInstance().appConfig == null) return;

        // Strict mode throws before any handler is told about the exception.
        if (getInstance().appConfig.isStrictMode()) {
            // Fail fast in strict mode
            throw new IllegalStateException(exception);
        }

        if (getInstance().appConfig.isDebug) {
            DGLog.e("recordException", exception.toString());
        }
        ExceptionHandler defaultHandler = getInstance().appConfig.getExceptionHandler();
        if(null != defaultHandler){
            defaultHandler.onException(exception);
        }
        // The config's handler is told first, then handlers added with addExceptionHandler.
        exceptionHandlerEvent.notifyListeners(callbacks -> callbacks.onException(exception));
    }

    /** Sets a custom key on the default exception handler. */
    public static void setExceptionCustomKey(String key, String value) {
        if (getInstance().appConfig == null) return;
        ExceptionHandler defaultHandler = getInstance().appConfig.getExceptionHandler();
        if(null != defaultHandler){
            defaultHandler.setExceptionCustomKey(key, value);
        }
        exceptionHandlerEvent.notifyListeners(callbacks -> callbacks.setExceptionCustomKey(key, value));
    }

    /** Sets batches of custom keys on the default exception handler. */
    public static void setCrashlyticsCustomKeys(Map<String, String> keys) {
        if (getInstance().appConfig == null) return;
        ExceptionHandler defaultHandler = getInstance().appConfig.getExceptionHandler();
        if(null != defaultHandler){
            defaultHandler.setExceptionCustomKeys(keys);
        }
        exceptionHandlerEvent.notifyListeners(callbacks -> callbacks.setExceptionCustomKeys(keys));
    }

    /** Adds a log breadcrumb message to the default exception handler. */
    public static void crashlyticsLog(String message) {
        if (getInstance().appConfig == null) return;
        ExceptionHandler defaultHandler = getInstance().appConfig.getExceptionHandler();
        if(null != defaultHandler){
            defaultHandler.log(message);
        }
        exceptionHandlerEvent.notifyListeners(callbacks -> callbacks.log(message));
    }

    /** Adds a formatted log breadcrumb message to the default exception handler. */
    public static void crashlyticsLog(String msgFormat, Object... args) {
        try{
            // With no args the text is passed as is, so '%' in it is not parsed. Formatting or
            // handler exceptions are swallowed below.
            if (args.length == 0) {
                crashlyticsLog(msgFormat);
            }else{
                crashlyticsLog(StringUtil.format(msgFormat, args));
            }
        }catch (Exception e){
            // ignore
        }
    }
}
