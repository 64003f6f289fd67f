package com.melteno.googlead.common.utils

import android.util.Log
import com.melteno.common.model.config.Setting

/**
 * ToolKit log: debug and info lines only when ToolKit logging is on, errors always.
 */
object TKLog {
    @JvmStatic
    fun d(tag: String, msg: String) {
        if (Setting.isLogEnabled()) Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (Setting.isLogEnabled()) Log.i(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
