/*
 * TEClientHelper calls one of the two methods once per request.
 */
package com.melteno.engage.te.api

/**
 * Result of one TE request: the parsed reply, or the failure (network, HTTP status or parsing).
 */
interface TEApiCallback<T> {
    fun onSuccess(response: T)
    fun onError(e: Throwable)
}
