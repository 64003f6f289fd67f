/*
 * Wraps three native calls: installing a handler that is given a fixed record file in the app's
 * files directory, reading back any pending record as a string, and clearing that record. The read
 * and clear wrappers catch every Throwable, including link errors from the native library, log it
 * and return null, false or nothing instead. Install is not wrapped, so its errors reach the
 * caller.
 */
package com.melteno.baselink.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

final class NativeCrashMonitor {
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLinkNativeCrash] ";
    private static final String CRASH_RECORD_FILE = "baselink_native_crash_v1.bin";

    private static boolean sInstalled = false;

    private NativeCrashMonitor() {
    }

    static synchronized void init(Context context) {
        // sInstalled limits install to once per process; it is set only after nativeInstall
        // returns, so a throwing install leaves it false and a later call retries.
        if (sInstalled || context == null) {
            return;
        }
        File crashFile = new File(context.getFilesDir(), CRASH_RECORD_FILE);
        nativeInstall(crashFile.getAbsolutePath());
        sInstalled = true;
        Log.i(TAG, PREFIX + "native crash handler installed");
    }

    static JSONObject readPendingCrashRecord() {
        try {
            String taggedRecord = nativeReadPendingRecord();
            // An empty or null record gives null; a non-empty string that is not valid JSON
            // throws, is caught below and also gives null.
            return TextUtils.isEmpty(taggedRecord) ? null : new JSONObject(taggedRecord);
        } catch (Throwable throwable) {
            Log.e(TAG, PREFIX + "读取 native crash 记录失败", throwable);
            return null;
        }
    }

    static boolean hasPendingCrashRecord() {
        try {
            return !TextUtils.isEmpty(nativeReadPendingRecord());
        } catch (Throwable throwable) {
            Log.e(TAG, PREFIX + "检查 native crash 记录失败", throwable);
            return false;
        }
    }

    static void clearPendingCrashRecord() {
        try {
            nativeClearPendingRecord();
        } catch (Throwable throwable) {
            Log.e(TAG, PREFIX + "清理 native crash 记录失败", throwable);
        }
    }

    private static native void nativeInstall(String recordPath);

    private static native String nativeReadPendingRecord();

    private static native void nativeClearPendingRecord();
}
