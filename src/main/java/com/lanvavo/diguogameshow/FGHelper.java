/*
 * Static helpers that report device and app facts to the game module, all read through the shared
 * AppContext. The advertising id is looked up in the background by getPlayAdId and cached in a
 * volatile field, so getIDFA can return the last result on any thread without blocking. Version,
 * screen size and memory are read fresh on each call, and the version lookups turn a missing
 * package into "".
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melteno.common.AppContext;
import com.melteno.common.util.DeviceUtil;

/**
 * Device and app facts for the game module.
 *
 * <p>Google's ad id (shown as IDFA) comes from Play services' AdvertisingIdClient. The OAID comes
 * from the MSA SDK, which is not in this build, so it reads as "".</p>
 */
public final class FGHelper {

    /**
     * Volatile so a value written by the background lookup is seen by threads reading getIDFA.
     */
    private static volatile String sPlayAdId = "";

    private FGHelper() {}

    /** Hands an id (or "") to its receiver. */
    public interface ConsumerCallBackRunnable {
        void run(String val);
    }

    public static void runOnUIThread(Runnable runnable) {
        AppContext.run(runnable);
    }

    /** Looks the Google advertising id up off the main thread and hands it to the callback. */
    public static void getGoogleAdId(Context context, ConsumerCallBackRunnable callback) {
        // The callback runs inside the background task, not on the main thread; post back with
        // runOnUIThread before touching views.
        AppContext.async(() -> callback.run(getPlayAdId(context)));
    }

    /** Looks the Google advertising id up; this blocks, so it runs off the main thread. */
    public static String getPlayAdId(Context context) {
        // Overwrites the cache on every lookup, so getIDFA follows the latest result.
        sPlayAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        return sPlayAdId;
    }

    /** The Google advertising id last looked up ("" before that), so the main thread never blocks. */
    public static String getIDFA() {
        return sPlayAdId;
    }

    public static String getOAID(Context context) {
        return "";
    }

    public static String getCountryCode() {
        return DeviceUtil.getCountryCode(AppContext.getContext());
    }

    public static String getCountry() {
        // Returns the country code, not a country name.
        return getCountryCode();
    }

    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        // A missing package or a null versionName both give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersionCode() {
        PackageInfo info = packageInfo();
        // The long version code as decimal text, e.g. 1042 gives "1042", or "" when the package is
        // not found.
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    public static int getDeviceWidth() {
        // In pixels, from the app's resources.
        return displayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return displayMetrics().heightPixels;
    }

    /** Total memory in GB. */
    public static double getTotalRamGB() {
        // The second element of the array DeviceUtil.getRAM returns.
        return DeviceUtil.getRAM(AppContext.getContext())[1];
    }

    private static PackageInfo packageInfo() {
        Context context = AppContext.getContext();
        try {
            // Flags 0 ask for the basic package info only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static DisplayMetrics displayMetrics() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }
}
