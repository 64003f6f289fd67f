/*
 * Holds process-wide setup for the TE API: initialize stores the app credentials and builds a
 * Retrofit instance over OkHttp with a Gson converter, then getClient creates the TEApi service
 * and signature signs trace ids with the stored app key. initialize must run first, since
 * getClient throws IllegalStateException before it and signature reads the lateinit appKey.
 */
package com.melteno.engage.te.api

import android.os.Handler
import android.os.Looper
import com.melteno.engage.te.gson.TEErrorCollectingGson
import com.melteno.engage.te.model.type.SignatureType
import com.melteno.engage.te.util.TECrypto
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

object TEClient {
    lateinit var appId: String
        private set

    lateinit var appKey: String
        private set

    lateinit var keyNumber: String
        private set

    private var retrofit: Retrofit? = null

    fun initialize(
        baseUrl: String,
        appId: String,
        appKey: String,
        keyNumber: String,
        timeOut: Long
    ) {
        this.appId = appId
        this.appKey = appKey
        this.keyNumber = keyNumber

        // Only the connect timeout is set, in seconds, so read and write timeouts keep OkHttp's
        // defaults.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeOut, TimeUnit.SECONDS)
            .build()

        val gson = TEErrorCollectingGson.create()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson.getGson()))
            // Replies reach the callbacks on the main thread, as Retrofit delivers them on Android.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    fun getClient(): TEApi {
        // Each call creates a new service proxy, and calling initialize again replaces retrofit
        // for later calls.
        return retrofit?.create(TEApi::class.java)
            ?: throw IllegalStateException("ApiClient is not initialized. Call initialize() with a valid baseUrl first.")
    }

    // Signs the trace id followed by the signature type's name with the app key.
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun signature(traceid:String, type: SignatureType = SignatureType.Client): String {
        // For trace id "abc" and the default type, the signed text is "abcClient".
        return TECrypto.signature("$traceid${type.name}", appKey)
    }
}
