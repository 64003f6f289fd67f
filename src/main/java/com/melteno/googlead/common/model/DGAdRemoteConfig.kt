/*
 * Eager singleton that reads numeric settings from AppConfig through the app context.
 */
package com.melteno.googlead.common.model

import com.lanvavo.diguogameshow.AppConfig
import com.melteno.common.AppContext

/** Ad tuning values from the game's remote function settings. */
class DGAdRemoteConfig private constructor() {

    /** The setting as a whole number; the default while there is no such setting or no app context. */
    fun getIntForKey(key: String, defaultValue: Int): Int {
        val context = AppContext.getContext() ?: return defaultValue
        // The setting is read as a float and truncated toward zero: 2.9 gives 2, and -1.5 gives
        // -1.
        return AppConfig.getGameFunctionSetting(context, key, defaultValue.toFloat()).toInt()
    }

    companion object {
        private val instance = DGAdRemoteConfig()

        @JvmStatic
        fun getInstance(): DGAdRemoteConfig = instance
    }
}
