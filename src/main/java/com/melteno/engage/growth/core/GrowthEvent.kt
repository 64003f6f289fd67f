/*
 * Gates growth events by the growth.txt list before sending them to AppsFlyer, passing the params
 * string through unchanged.
 */
package com.melteno.engage.growth.core

import com.melteno.common.DGLog
import com.melteno.unityappsflyer.UnityAppsFlyer

/**
 * Growth events (app_open1, daily_open, login_dayN, dr_level). Only the events listed in the
 * asset growth.txt (GrowthCore.getEventList) go on to AppsFlyer; the others are only logged.
 */
object GrowthEvent {
    private const val TAG = "GrowthSdk-Event"

    /** params is a JSON object string or null. */
    fun logEvent(eventName: String, params: String?) {
        if (!GrowthCore.getEventList().contains(eventName)) {
            // A skipped event is only logged; it is not kept for a later send.
            DGLog.i(TAG, "logEvent skip: $eventName not in growth.txt")
            return
        }
        DGLog.i(TAG, "logEvent $eventName $params")
        UnityAppsFlyer.logEvent(eventName, params)
    }
}
