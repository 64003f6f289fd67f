/*
 * Declares the Retrofit interface for the TE config service: three POST calls that return
 * unstarted Call objects, each taking the same three header values before its JSON body. Configs
 * and AB tests share one request type; activation takes its own request and returns a single
 * config rather than a list. @JvmSuppressWildcards keeps Kotlin from adding wildcards to the
 * generic types in the generated signatures.
 */
package com.melteno.engage.te.api

import com.melteno.engage.te.model.TEABtestConfig
import com.melteno.engage.te.model.TEStrategyInfo
import com.melteno.engage.te.model.request.TEActivateRequest
import com.melteno.engage.te.model.request.TEConfigsRequest
import com.melteno.engage.te.model.response.TEResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The TE config server. Every request carries its trace id, the number of the app key and the
 * client signature of the trace id; the reply's tsn is the server signature of the same id.
 */
@JvmSuppressWildcards
interface TEApi {
    /**
     * The path is relative and resolves against the base URL of the Retrofit instance that creates
     * this interface.
     */
    @POST("v1/configs")
    fun getConfigs(
        @Header(HEADER_REQUEST_ID) requestId: String,
        @Header(HEADER_KEY_NUMBER) keyNumber: String,
        @Header(HEADER_SIGNATURE) signature: String,
        @Body request: TEConfigsRequest
    ): Call<TEResponse<List<TEStrategyInfo>>>

    @POST("v1/abtests")
    fun getABtests(
        @Header(HEADER_REQUEST_ID) requestId: String,
        @Header(HEADER_KEY_NUMBER) keyNumber: String,
        @Header(HEADER_SIGNATURE) signature: String,
        @Body request: TEConfigsRequest
    ): Call<TEResponse<List<TEABtestConfig>>>

    @POST("v1/abtests/activate")
    fun activateAbtestGroup(
        @Header(HEADER_REQUEST_ID) requestId: String,
        @Header(HEADER_KEY_NUMBER) keyNumber: String,
        @Header(HEADER_SIGNATURE) signature: String,
        @Body request: TEActivateRequest
    ): Call<TEResponse<TEABtestConfig>>

    companion object {
        const val HEADER_REQUEST_ID = "X-Request-Id"
        const val HEADER_KEY_NUMBER = "X-Key-Number"
        const val HEADER_SIGNATURE = "X-Signature"
    }
}
