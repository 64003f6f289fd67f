/*
 * Hooks the foreground resume into GrowthApp; on every resume the login-day check runs before the
 * daily-open check.
 */
package com.melteno.engage.growth.app

import android.content.Context
import com.melteno.common.AppContext

/**
 * Each time the app comes to the foreground: the login day (login_dayN) and the day's first open
 * (daily_open).
 */
internal class AppListener : AppContext.GameLifecycleCallbacks() {
    override fun onAppDidResume(context: Context?) {
        GrowthApp.checkLoginDay()
        GrowthApp.checkDailyOpen()
    }
}
