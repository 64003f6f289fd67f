package com.melteno.engage.growth.antifraud

import com.zenbevio.melteno.UnitySta

/**
 * Computes the "install day" index from app-install (activate) time and the
 * current wall clock. Day 0 is the activate day, Day N is N day boundaries
 * after it.
 */
internal object InstallDay {

    private const val DAY_MS = 86_400_000L

    fun current(nowMs: Long = System.currentTimeMillis()): Int {
        val activateMs = UnitySta.getAppActivateTime()
        // A wall clock behind the activate time counts as Day 0.
        if (nowMs < activateMs) return 0
        // Day boundaries are anchored at UTC midnight.
        val activateDay = activateMs / DAY_MS
        // Days are counted in whole UTC days. For example, activation at 23:00 UTC and now at
        // 01:00 UTC the next day gives day 1.
        val nowDay = nowMs / DAY_MS
        return (nowDay - activateDay).toInt().coerceAtLeast(0)
    }
}
