/*
 * Supplies environment values for event snapshots: a foreground/background flag set from outside,
 * free system RAM and this process's PSS, both in MB. Both memory readings return 0 when the
 * context or ActivityManager is missing or the query throws. A 0 can therefore mean the value was
 * unavailable rather than measured.
 */
package com.melteno.baselink.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/**
 * 环境上下文注入器
 */
public class SnapshotCollector {
    /**
     * Starts false, so the state reads "background" until setAppForeground(true) is called.
     */
    private static boolean sAppForeground = false;

    public static void setAppForeground(boolean isForeground) {
        sAppForeground = isForeground;
    }

    /**
     * 采集当前 App 状态：前台或后台
     */
    public static String getAppState() {
        return sAppForeground ? "foreground" : "background";
    }

    /**
     * 获取系统可用内存 (RAM) 余量 (单位: MB)
     */
    public static float getAvailableMemoryMB(Context context) {
        if (context == null) {
            return 0f;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0f;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes; e.g. 2_147_483_648 bytes gives 2048.0 MB.
            return (float) (mi.availMem / (1024.0 * 1024.0));
        } catch (Throwable throwable) {
            // 忽略所有采集阶段的异常
        }
        return 0f;
    }

    /**
     * 获取本应用进程 PSS 内存占用 (单位: MB)
     */
    public static float getAppMemoryUsageMB(Context context) {
        if (context == null) {
            return 0f;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0f;
            }
            int pid = android.os.Process.myPid();
            Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{pid});
            if (memInfo != null && memInfo.length > 0) {
                // Total PSS is reported in kilobytes, so 204_800 KB gives 200.0 MB; an empty
                // result array falls through to 0.
                return memInfo[0].getTotalPss() / 1024.0f;
            }
        } catch (Throwable throwable) {
        }
        return 0f;
    }

    /**
     * App 进程 CPU 使用率，当前未采集，固定返回 0
     */
    public static float getAppCpuUsage() {
        return 0f;
    }

    /**
     * 系统 CPU 使用率，当前未采集，固定返回 0
     */
    public static float getSysCpuUsage() {
        return 0f;
    }
}
