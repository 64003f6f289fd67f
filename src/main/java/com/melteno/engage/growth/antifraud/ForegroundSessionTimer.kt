package com.melteno.engage.growth.antifraud

/**
 * Tracks foreground time of the app process: the current foreground session
 * (started on a foreground transition, ended on a background transition) and
 * the cumulative foreground time summed over every session, both driven by the
 * same resume/pause pair.
 */
internal object ForegroundSessionTimer {

    /** Wall-clock timestamp in millis when the current foreground period started, zero when paused. */
    private var startMs: Long = 0L

    /** Sum of every completed foreground-period delta since process start (or the last reset). */
    private var accumulatedForegroundMs: Long = 0L

    @Synchronized fun onForeground(nowMs: Long = System.currentTimeMillis()) {
        // Zero marks "paused", so a repeated resume keeps the earliest start instead of restarting
        // the session.
        if (startMs != 0L) return
        startMs = nowMs
    }

    @Synchronized fun onBackground(nowMs: Long = System.currentTimeMillis()) {
        val delta = currentSessionMillis(nowMs)
        // A clock set backwards gives a zero delta, which adds nothing. Background while already
        // paused also adds nothing.
        if (delta > 0L) accumulatedForegroundMs += delta
        startMs = 0L
    }

    @Synchronized fun isRunning(): Boolean = startMs != 0L

    @Synchronized
    fun currentSessionSeconds(nowMs: Long = System.currentTimeMillis()): Long =
        currentSessionMillis(nowMs) / 1000L

    @Synchronized
    fun currentSessionMillis(nowMs: Long = System.currentTimeMillis()): Long {
        if (startMs == 0L) return 0L
        val delta = nowMs - startMs
        // If the wall clock moved behind startMs, the session reads as 0 rather than negative.
        return if (delta >= 0) delta else 0L
    }

    /** Cumulative foreground time, summing every completed foreground period plus the current period if still running. */
    @Synchronized
    fun currentCumulativeForegroundSeconds(nowMs: Long = System.currentTimeMillis()): Long =
        currentCumulativeForegroundMillis(nowMs) / 1000L

    @Synchronized
    fun currentCumulativeForegroundMillis(nowMs: Long = System.currentTimeMillis()): Long {
        // For example, 90_000 ms accumulated plus 30_000 ms running gives 120_000 ms, or 120 s.
        return accumulatedForegroundMs + currentSessionMillis(nowMs)
    }

    @Synchronized
    internal fun resetForTest() {
        startMs = 0L
        accumulatedForegroundMs = 0L
    }
}
