/*
 * Reads the device's Google advertising ID off the main thread and caches it in shared preferences
 * when it changed. Three seconds later, on the main thread, it pushes the ID to InMobi's unified
 * ID service as "appSpecificUniqueId". If the InMobi SDK is not initialized when the delayed push
 * runs, the push is skipped and not retried.
 */
package com.melteno.inmobiadapter

import android.content.Context
import android.text.TextUtils
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.inmobi.sdk.InMobiSdk
import com.inmobi.unifiedId.InMobiUnifiedIdService
import com.inmobi.unifiedId.InMobiUserDataModel
import java.util.concurrent.Executors

object InmobiHelper {

    private const val kPlayAdId = "gps_adid"
    private const val kPreferences = "DGAd_Preferences"

    // INMOBI-START SDK初始化和数据回传
    /**
     * 获取ADID，变化时更新本地缓存，延迟3秒后回传给InMobi
     */
    fun inmobiDataUpload(context: Context) {
        DGAdLog.d("version","inmobi自家封装版本 : 10.8.0.0.1")
        DGAdLog.d("version","inmobi版本 : 10.8.0.0")
        // Each call makes a new executor, because getAdvertisingIdInfo blocks and must not run on
        // the main thread.
        Executors.newSingleThreadExecutor().execute {
            try {
                val googleAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
                // A null or empty ID ends the task with no cache write and no upload, which also
                // keeps the !! below from throwing.
                if (TextUtils.isEmpty(googleAdvertisingId)) {
                    return@execute
                }
                val prefs = context.getSharedPreferences(kPreferences, Context.MODE_PRIVATE)
                val beforeId = prefs.getString(kPlayAdId, null)
                if (googleAdvertisingId != beforeId) {
                    prefs.edit().putString(kPlayAdId, googleAdvertisingId).apply()
                }
                // Runs whether or not the ID changed; only the cache write depends on the
                // comparison.
                DGAdHandler.postInMain({ dataUpload(googleAdvertisingId!!) }, 3000L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun dataUpload(googleAdvertisingId: String) {
        // SDK未初始化，不处理
        if (!InMobiSdk.isSDKInitialized()) {
            return
        }
        val extras = hashMapOf<String, Any>().apply {
            this["appSpecificUniqueId"] = googleAdvertisingId
        }
        InMobiUnifiedIdService.push(InMobiUserDataModel.Builder().extras(extras).build())
    }

    // INMOBI-END SDK初始化和数据回传
}
