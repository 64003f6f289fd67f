/*
 * Reads device facts: a country code from the SIM, the network or the locale, free and total
 * memory in gigabytes, and an emulator guess from build fields.
 */
package com.melteno.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceUtil {

    /**
     * 1024³ bytes, so dividing a byte count by it gives binary gigabytes.
     */
    private static final double GB = 1024.0 * 1024.0 * 1024.0;

    private DeviceUtil() {}

    /**
     * Upper-case ISO country of the SIM, else of the network, else of the device locale; "" when
     * none is known.
     */
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                // Used only when the SIM gives null or "".
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            // The locale's country can itself be "", for example with a language-only locale, and
            // then "" is returned.
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the casing rules fixed, so "us" becomes "US" whatever the default locale
        // is.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** Free and total memory in GB, as {free, total}. */
    public static double[] getRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // For example, an availMem of 2147483648 bytes gives 2.0.
        return new double[]{info.availMem / GB, info.totalMem / GB};
    }

    /** True on the SDK's emulator images. */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }
}
