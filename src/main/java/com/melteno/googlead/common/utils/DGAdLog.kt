/*
 * Thin wrapper over android.util.Log with four levels. The flag is read on every call, so
 * switching it takes effect at once.
 */
package com.melteno.googlead.common.utils

import android.util.Log
import com.melteno.googlead.common.model.DataTransferStation

/** The ad code's log; silent while DataTransferStation.isLoggingEnabled is off. */
object DGAdLog {
    fun d(tag: String, msg: String?) {
        // The template turns a null message into the text "null", so Log always gets a non-null
        // String.
        if (DataTransferStation.isLoggingEnabled) Log.d(tag, "$msg")
    }

    fun i(tag: String, msg: String?) {
        if (DataTransferStation.isLoggingEnabled) Log.i(tag, "$msg")
    }

    fun w(tag: String, msg: String?) {
        if (DataTransferStation.isLoggingEnabled) Log.w(tag, "$msg")
    }

    fun e(tag: String, msg: String?) {
        if (DataTransferStation.isLoggingEnabled) Log.e(tag, "$msg")
    }
}
