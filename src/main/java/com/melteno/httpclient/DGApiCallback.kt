/*
 * Outcome of an API call: a typed response, or a Throwable.
 */
package com.melteno.httpclient

interface DGApiCallback<T> {
    fun onSuccess(response: T)

    fun onError(e: Throwable)
}
