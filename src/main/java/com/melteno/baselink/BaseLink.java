/*
 * Exposes a native session-tracking library, loaded once when the class is first used, together
 * with a Java-side recorder of UI page trails. The static block loads the library and keeps a load
 * failure from stopping the class from loading, so a later native call surfaces the error instead.
 * initialize must come before other native use: it hands the application context first to
 * MeltenoGameShow and then to the native side. Page-trail calls drop empty tags and pass the rest
 * to UITrailHelp without touching native code.
 */
package com.melteno.baselink;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.baselink.monitor.UITrailHelp;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.baselink.session.SessionDelegate;
import com.melteno.baselink.session.SessionInfo;

public class BaseLink {
    private static final String PREFIX = "[BaseLink] ";
    private static final String TAG = "FunGameShow";
    /**
     * Gates only logD output; logE and the error in setDebugMode always log.
     */
    private static boolean sDebugMode = false;

    /**
     * If the library failed to load, calling any of these native methods throws
     * UnsatisfiedLinkError at the call site.
     */
    private static native void nativeInitialize(Context context);
    private static native void nativeSetDebugMode(boolean enabled);
    public static native void configure(SessionConfig config);
    public static native void setDelegate(SessionDelegate delegate);
    public static native void startNewSession();
    public static native void endCurrentSession();
    public static native void onEnterBackground();
    public static native void onEnterForeground();
    public static native void onGamePause();
    public static native void onGameResume();
    public static native String getSessionId();
    public static native long getSessionDuration();
    public static native int getSessionState();
    public static native SessionInfo getCurrentSessionInfo();
    public static native String getVersion();

    // 请求模拟相关
    public static native void setHttpMockMode(boolean enabled);
    public static native boolean isHttpMockMode();
    public static native void setHttpMockConfig(boolean enabled, int minDelayMs, int maxDelayMs,
                                                String mockDirectory, int failureStatusCode, boolean enableLogging);
    public static native String getHttpMockLog();
    public static native void clearHttpMockLog();

    static {
        try {
            // At this point sDebugMode still holds its initial false, so the success message below
            // is filtered out by logD, while a failure is always logged through logE.
            System.loadLibrary("diguogameshow");
            logD("Native library 'diguogameshow' loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            logE("Failed to load native library 'diguogameshow'", e);
        }
    }

    public static void setDebugMode(boolean debugMode) {
        // The Java flag is stored before the native call, so logD follows the new setting even
        // when the native side is unavailable.
        sDebugMode = debugMode;
        try {
            // 设置本地库的调试模式
            nativeSetDebugMode(debugMode);
        } catch (UnsatisfiedLinkError e) {
            // Only a missing library is caught here; the error is logged rather than rethrown.
            Log.e(TAG, PREFIX + "Failed to set debug mode: native library not loaded");
        }
    }

    public static void initialize(Context context) {
        if (context == null) {
            // Rejecting null up front keeps a null context from reaching MeltenoGameShow or native
            // code.
            throw new IllegalArgumentException("context == null");
        }

        // 1、设置DiguoGameShow模块的context
        MeltenoGameShow.setContext(context.getApplicationContext());

        // 2、初始化本地库
        nativeInitialize(context.getApplicationContext());
    }

    private static void logD(String message) {
        if (sDebugMode) {
            Log.d(TAG, PREFIX + message);
        }
    }

    private static void logE(String message, Throwable tr) {
        Log.e(TAG, PREFIX + message, tr);
    }



    /**
     * 记录UI界面进入埋点
     *
     * @param tag 埋点Tag，为空时忽略
     */
    public static void onPageViewEnter(String tag) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the trail recorder.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        UITrailHelp.onPageViewEnter(tag);
    }

    /**
     * 记录UI界面退出埋点
     *
     * @param tag 埋点Tag，为空时忽略
     */
    public static void onPageViewLeave(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        UITrailHelp.onPageViewLeave(tag);
    }

    /**
     * 获取当前 UI 浏览轨迹快照
     *
     * @return 轨迹文本
     */
    public static String getUITrailSnapshot() {
        return UITrailHelp.getUITrailSnapshot();
    }

    /**
     * 清空 UI 浏览轨迹
     */
    public static void clearUITrail() {
        UITrailHelp.clearTrails();
    }


}
