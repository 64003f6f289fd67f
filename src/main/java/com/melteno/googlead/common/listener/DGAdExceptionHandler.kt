/*
 * Two hooks: report a caught exception, and attach string key/value context to later reports.
 */
package com.melteno.googlead.common.listener

/** The host's crash reporter, told of the exceptions the ad code catches. */
interface DGAdExceptionHandler {
    fun onAdException(exception: Exception)

    fun setExceptionCustomKey(key: String, value: String)
}
