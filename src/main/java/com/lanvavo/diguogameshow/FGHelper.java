package com.lanvavo.diguogameshow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.melteno.common.AppContext;
import com.melteno.common.util.DeviceUtil;

/**
 * Device and app facts for the game module.
 *
 * <p>The advertising ids (Google's ad id, shown as IDFA, and the OAID) come from Play services and
 * the MSA SDK, neither of which is in this build, so they read as "".</p>
 */
public final class FGHelper {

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
        AppContext.async(() -> callback.run(getPlayAdId(context)));
    }

    public static String getPlayAdId(Context context) {
        return "";
    }

    public static String getIDFA() {
        return getPlayAdId(AppContext.getContext());
    }

    public static String getOAID(Context context) {
        return "";
    }

    public static String getCountryCode() {
        return DeviceUtil.getCountryCode(AppContext.getContext());
    }

    public static String getCountry() {
        return getCountryCode();
    }

    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    public static int getDeviceWidth() {
        return displayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return displayMetrics().heightPixels;
    }

    /** Total memory in GB. */
    public static double getTotalRamGB() {
        return DeviceUtil.getRAM(AppContext.getContext())[1];
    }

    private static PackageInfo packageInfo() {
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static DisplayMetrics displayMetrics() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }
}
