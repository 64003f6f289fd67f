/*
 * Unlike TEApiCallback, failures reach the game as a code and message pair rather than a
 * throwable.
 */
package com.melteno.engage.te.api

/**
 * Callback the game hands to the TE client; code is the server's error code, or "" for a local
 * failure.
 */
interface TESDKCallback<T> {
    fun onSuccess(data: T)
    fun onError(code: String, msg: String)
}
