/*
 * Reads the device's total RAM through ActivityManager, which fills a MemoryInfo object in place;
 * any Context works.
 */
package com.melteno.googlead.common.utils

import android.app.ActivityManager
import android.content.Context

object AppMemoryInfo {
    /** The device's total memory in bytes. */
    fun getTotalMemory(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }
}
