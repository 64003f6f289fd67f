/*
 * Finds the current process name with a static call on Android 9 and later, or by searching the
 * running processes on older versions.
 */
package com.melteno.common.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public final class AppUtil {

    private AppUtil() {}

    /** Name of the process this code runs in, or null when it can't be found. */
    public static String getProcessName(Context context) {
        // API 28 is Android 9, where Application.getProcessName() is available.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            // Matches this process by its pid; no match, or no activity manager, gives null.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
