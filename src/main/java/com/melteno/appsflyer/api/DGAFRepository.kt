/*
 * Sends one blocking attribution request per call: it builds a client, signs the package name and
 * user id, and reports the outcome through the callback. getAttrParams uses whatever secret number
 * and key initConfig last stored.
 */
package com.melteno.appsflyer.api

import com.melteno.common.util.Util
import com.melteno.httpclient.DGApiCallback
import com.melteno.httpclient.DGRetrofitResponse
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The own attribution lookup. The server's base URL is the manifest meta-data
 * com.melteno.appsflyer.server_url; each request carries the secret number and is signed with the
 * secret key (HMAC-SHA256 of package name and customer user id, in hex).
 */
object DGAFRepository {
    private const val SERVER_URL_KEY = "com.melteno.appsflyer.server_url"

    private var secretNumber = ""
    private var secretKey = ""

    fun initConfig(secretNumber: String, secretKey: String) {
        this.secretNumber = secretNumber
        this.secretKey = secretKey
    }

    /**
     * Blocks until the server answers, so it is called off the main thread; the callback runs on
     * the calling thread.
     */
    fun getAttrParams(request: DGAFRequest, callback: DGApiCallback<DGRetrofitResponse<DGAFResponse>>) {
        val response = try {
            // A new Retrofit and OkHttp client is built on every call, with a 10 second connect
            // timeout, and the base URL is read from the manifest meta-data each time.
            val api = Retrofit.Builder()
                .baseUrl(Util.getMetaData(SERVER_URL_KEY) ?: "")
                .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DGAFApi::class.java)
            // The signed text is the package name immediately followed by the customer user id,
            // the same two values sent as query parameters.
            api.getAttrParams(
                request.packageName, request.customerUserId, secretNumber,
                sign(request.packageName + request.customerUserId)
            ).execute()
        } catch (e: Exception) {
            // Any exception while building the client, signing or sending goes to onError and ends
            // the call, including a base URL that Retrofit rejects or a network failure.
            callback.onError(e)
            return
        }
        val body = response.body()
        // A non-2xx status and an empty body both become an IOException that carries the HTTP
        // code. onSuccess runs outside the try, so an exception it throws reaches the caller.
        if (response.isSuccessful && body != null) {
            callback.onSuccess(body)
        } else {
            callback.onError(IOException("attribution lookup failed: HTTP ${response.code()}"))
        }
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA256"))
        // Each of the 32 MAC bytes becomes two lower-case hex digits, giving 64 characters; a byte
        // of -1 prints as "ff".
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
