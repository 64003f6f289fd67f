/*
 * Stores a US privacy string chosen from the consent flag, starts Mobile Ads initialization inside
 * AppContext.async, and registers this device as a test device when test ads are enabled. The
 * caller's callback0 runs on the main thread through DGAdHandler, and only after initialization
 * completes. If scheduling the initialization throws, the error is only logged and callback0 is
 * not called from here.
 */
package com.melteno.admob.admobadapter

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.provider.Settings

import com.melteno.common.AppContext
import com.melteno.googlead.common.fundation.json.Callback0
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DGAdUtil
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import java.util.Locale

object AdmobHelper {

    fun initAdmob(context: Context, consent: Boolean, callback0: Callback0) {
        // Throws ClassCastException unless the context is an Activity.
        val activity = context as Activity
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val edit = prefs.edit()
        // The two stored values differ only in the third character: N when consent is given, Y
        // otherwise.
        if (consent) {
            edit.putString("IABUSPrivacy_String", "1YNN")
        } else {
            edit.putString("IABUSPrivacy_String", "1YYN")
        }
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value before initialization starts.
        edit.apply()
        try {
            AppContext.async {
                MobileAds.initialize(activity) {
                    DGAdLog.d("AdmobHelper", "MobileAds onInitializationComplete")
                    DGAdHandler.postInMain {
                        callback0.onCallback()
                    }
                }
            }
        } catch (e: Exception) {
            DGAdLog.d("AdmobHelper", "MobileAds initialize fail")
        }
        if (DataTransferStation.isTestAdEnabled) {
            var androidId = Settings.Secure.getString(
                activity
                    .contentResolver, Settings.Secure.ANDROID_ID
            )
            // The Android ID is hashed and uppercased before it is used as the test device id; a
            // null hash skips the request configuration.
            androidId = DGAdUtil.md5(androidId)

            androidId?.let {
                val mTestDeviceIds = listOf(it.uppercase(Locale.getDefault()))
                val configuration =
                    RequestConfiguration.Builder().setTestDeviceIds(mTestDeviceIds).build()
                MobileAds.setRequestConfiguration(configuration)
            }
        }
    }
}
