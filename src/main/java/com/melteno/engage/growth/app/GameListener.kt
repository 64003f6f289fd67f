/*
 * Keeps a persistent count of completed levels in UserPrefs, independent of which level number was
 * completed.
 */
package com.melteno.engage.growth.app

import com.melteno.common.UserPrefs
import com.zenbevio.melteno.UnityGame

/**
 * Counts the levels the player has completed and reports the count (dr_level) on each completion.
 */
internal class GameListener : UnityGame.ListenerEx {
    private companion object {
        const val WIN_COUNTS_KEY = "com.melteno.engage.growth.app.GrowthApp.winCounts"
    }

    override fun onLevelComplete(level: Int) {
        // The count starts from 0 when unset, so the first completion reports 1, and replaying a
        // level counts again.
        val winCounts = UserPrefs.getIntegerForKey(WIN_COUNTS_KEY, 0) + 1
        UserPrefs.setIntegerForKey(WIN_COUNTS_KEY, winCounts)
        GrowthApp.triggerDrLevel(winCounts)
    }

    override fun onLevelStart(level: Int) = Unit
    override fun onLevelFail(level: Int) = Unit
    override fun onLevelExit(level: Int) = Unit
}
