/*
 * Provides helpers for the ad code: hex hashing of strings, an uppercase country code resolved
 * from SIM, network or locale, mapping of network names to DGAdPlatform, and toasts shown only in
 * debug mode. The functions are independent of each other, except that md5 delegates to digest.
 * debugToast reads the shared DataTransferStation.settings, so that state must be set up before it
 * is called.
 */
package com.melteno.googlead.common.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DataTransferStation
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.JvmStatic

object DGAdUtil {

    @JvmStatic
    fun md5(str: String?): String? {
        // A null input returns null without hashing anything.
        return str?.let { digest(it, "MD5") }
    }

    @JvmStatic
    fun digest(message: String, algorithm: String): String? {
        return try {
            val digest = MessageDigest.getInstance(algorithm)
            // The input is hashed as UTF-8 bytes. An unknown algorithm name throws, and the catch
            // below turns that into null.
            val messageDigest = digest.digest(message.toByteArray(Charset.forName("UTF-8")))

            val resultSb = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // ORing with 0x100 forces three hex digits and substring keeps the last two. For
                // example, byte 0x0A becomes 0x10A, then "10a", then "0a", so every byte yields
                // exactly two lowercase digits and MD5 yields 32 characters.
                resultSb.append(Integer.toHexString(aMessageDigest.toInt() and 0xFF or 0x100).substring(1, 3))
            }
            resultSb.toString()
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getCountryCode(context: Context?): String? {
        var countryCode: String? = context?.let {
            val telManager =
                it.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var country = telManager.simCountryIso
            // The lookup falls back in order: SIM country, then network country, then the locale
            // of the app resources.
            if (TextUtils.isEmpty(country)) {
                country = telManager.networkCountryIso
            }
            if (TextUtils.isEmpty(country)) {
                country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    it.resources.configuration.locales[0].country
                } else {
                    it.resources.configuration.locale.country
                }
            }
            country
        } ?: ""
        // This catches both a null context, which the elvis turns into "", and every source being
        // empty; the JVM default locale is then used.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().country
        }
        if (!TextUtils.isEmpty(countryCode)) {
            // The code is uppercased, so "us" becomes "US".
            countryCode = countryCode!!.uppercase(Locale.getDefault())
        }
        return countryCode
    }

    @JvmStatic
    fun stringToPlatform(network: String): DGAdPlatform {
        return DGAdPlatform.stringToPlatform(network)
    }

    @JvmStatic
    fun DGAdPlatform?.isGoogle(): Boolean {
        // A null receiver matches neither platform and gives false.
        return this == DGAdPlatform.Admob || this == DGAdPlatform.GoogleAdManager
    }

    @JvmStatic
    fun debugToast(context: Context, message: String, vararg parameters: Any?) {
        if (!DataTransferStation.settings.isDebuggerEnabled)
            return

        // With no parameters, String.format is skipped, so a literal % in the message is shown as
        // is.
        if (parameters.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context,
                    String.format(message, *parameters),
                    Toast.LENGTH_SHORT).show()
        }
    }

}
