/*
 * Wraps the three TE calls. Each one builds its Call through TEClient with the request id, the key
 * number and the signature of that id. Both build failures and asynchronous results then go down
 * one TEApiCallback path. send is the only place a call starts, and it counts success only as a
 * 2xx status with a non-null body.
 */
package com.melteno.engage.te.api

import com.melteno.engage.te.model.TEABtestConfig
import com.melteno.engage.te.model.TEStrategyInfo
import com.melteno.engage.te.model.request.TEActivateRequest
import com.melteno.engage.te.model.request.TEConfigsRequest
import com.melteno.engage.te.model.response.TEResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Sends the TE requests through TEClient, signed for the given trace id, and hands the reply body
 * or the failure to the callback. Replies arrive on the main thread.
 */
@JvmSuppressWildcards
object TEClientHelper {

    fun getConfigs(
        requestId: String,
        request: TEConfigsRequest,
        callback: TEApiCallback<TEResponse<List<TEStrategyInfo>>>
    ) {
        send(callback) {
            // getClient and signature are evaluated inside the lambda, so their exceptions reach
            // send's catch and then onError rather than the caller.
            TEClient.getClient().getConfigs(requestId, TEClient.keyNumber, TEClient.signature(requestId), request)
        }
    }

    fun getABtests(
        requestId: String,
        request: TEConfigsRequest,
        callback: TEApiCallback<TEResponse<List<TEABtestConfig>>>
    ) {
        send(callback) {
            TEClient.getClient().getABtests(requestId, TEClient.keyNumber, TEClient.signature(requestId), request)
        }
    }

    fun activiateAbtestGroup(
        requestId: String,
        request: TEActivateRequest,
        callback: TEApiCallback<TEResponse<TEABtestConfig>>
    ) {
        send(callback) {
            TEClient.getClient().activateAbtestGroup(requestId, TEClient.keyNumber, TEClient.signature(requestId), request)
        }
    }

    // A client that is not initialized or cannot sign fails through the callback, like the network.
    private fun <T> send(callback: TEApiCallback<T>, call: () -> Call<T>) {
        // Only exceptions are caught; an Error thrown while building the call propagates to the
        // caller.
        val request = try {
            call()
        } catch (e: Exception) {
            callback.onError(e)
            return
        }
        request.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // A 2xx reply whose body is null, such as 204, is reported as a failure.
                if (response.isSuccessful && body != null) {
                    callback.onSuccess(body)
                } else {
                    // HttpException keeps the Response, so the receiver can read the status code
                    // and the error body.
                    callback.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network and conversion failures arrive here with their original throwable.
                callback.onError(t)
            }
        })
    }
}
