/*
 * Maps a timestamp to a 1-based day number since activation, counting whole elapsed days.
 */
package com.melteno.globaltrack.usecase.common

import com.melteno.domain.globaltrack.GlobalTrack
import java.util.concurrent.TimeUnit

/**
 * The player's time window: the day since the app's activation, counting from 1.
 */
class GetTimeWindowUsecase {
    operator fun invoke(now: Long = System.currentTimeMillis()): Int {
        val activateTime = GlobalTrack.activateTime
        // An unset activation time, or a clock earlier than it, counts as day 1.
        if (activateTime <= 0 || now < activateTime) return 1
        // toDays truncates: 25 hours after activation gives 1 + 1 = 2, and 23 hours gives 0 + 1 =
        // 1.
        return (TimeUnit.MILLISECONDS.toDays(now - activateTime) + 1).toInt()
    }
}
