/*
 * Retrofit description of the attribution lookup that DGAFRepository sends.
 */
package com.melteno.appsflyer.api

import com.melteno.httpclient.DGRetrofitResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

internal interface DGAFApi {
    /**
     * The relative path is resolved against the Retrofit base URL. Both identifiers go in the
     * query and the two credentials go in headers.
     */
    @GET("attribution")
    fun getAttrParams(
        @Query("package_name") packageName: String,
        @Query("customer_user_id") customerUserId: String,
        @Header("secret-number") secretNumber: String,
        @Header("sign") sign: String
    ): Call<DGRetrofitResponse<DGAFResponse>>
}
