/*
 * Always logs, with no switch unlike DGAdLog, under tags prefixed with ToolKit-. A null message
 * prints as "null".
 */
package com.melteno.googlead.common.utils

import android.util.Log

/** The ToolKit statistics log, under its own tag prefix. */
object TKLog {
    private const val PREFIX = "ToolKit-"

    fun d(tag: String, msg: String?) {
        Log.d(PREFIX + tag, "$msg")
    }

    fun i(tag: String, msg: String?) {
        Log.i(PREFIX + tag, "$msg")
    }

    fun e(tag: String, msg: String?) {
        Log.e(PREFIX + tag, "$msg")
    }
}
