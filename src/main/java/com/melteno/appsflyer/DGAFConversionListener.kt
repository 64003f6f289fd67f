/*
 * Receives the AppsFlyer conversion data on success, or a message on failure.
 */
package com.melteno.appsflyer

interface DGAFConversionListener {
    fun onAFConversionSuccess(data: MutableMap<String, Any>)

    fun onAFConversionFailure(message: String?)
}
