/*
 * Event logging hooks: one before the event that returns a params map, one after it, and success
 * or failure reports with an error code and optional message.
 */
package com.melteno.appsflyer

interface DGAFEventListener {
    fun beforeAFLogEvent(eventName: String, eventParams: Map<String, Any>?): Map<String, Any>?
    fun afterAFLogEvent(eventName: String, eventParams: Map<String, Any>?)

    fun onAFEventSuccess(eventName: String, eventParams: Map<String, Any>?)

    fun onAFEventFailure(
        eventName: String, eventParams: Map<String, Any>?, code: Int, message: String?
    )
}
