package com.lanvavo.diguogameshow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melteno.baselink.analytics.BaseLinkAnalytics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game SDK's own statistics: install time and active days, the device's address and country
 * for the listeners, and the push token, sent to BaseLink as a user property.
 */
public class MeltenoSta {
    private static final String KEY_INSTALL_SECS = "melteno_sta_install_secs";
    private static final String KEY_ACTIVE_DAYS = "melteno_sta_active_days";
    private static final String KEY_LAST_ACTIVE_DAY = "melteno_sta_last_active_day";
    private static final String KEY_PUSH_TOKEN = "melteno_sta_push_token";

    private static final List<MeltenoStaListener> sListeners = new CopyOnWriteArrayList<>();
    private static Context sContext;
    private static String sIp;
    private static String sCountryCode;

    /**
     * Called once by MeltenoGameShow.setContext: the first start is the install time, and each
     * local calendar day with a start counts as one active day.
     */
    static void start(Context context) {
        sContext = context;
        long now = System.currentTimeMillis();
        if (FGUserDefault.getLongForKey(KEY_INSTALL_SECS, 0) <= 0) {
            FGUserDefault.setLongForKey(KEY_INSTALL_SECS, now / 1000);
        }
        long today = (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L;
        if (FGUserDefault.getLongForKey(KEY_LAST_ACTIVE_DAY, -1) != today) {
            FGUserDefault.setLongForKey(KEY_LAST_ACTIVE_DAY, today);
            FGUserDefault.setLongForKey(KEY_ACTIVE_DAYS, FGUserDefault.getLongForKey(KEY_ACTIVE_DAYS, 0) + 1);
        }
        sCountryCode = FGHelper.getCountryCode();
        sIp = getLocalIp();
        for (MeltenoStaListener listener : sListeners) {
            notifyIp(listener);
        }
    }

    /**
     * A listener added after the start hears the known address at once.
     */
    public static void addListener(MeltenoStaListener listener) {
        sListeners.add(listener);
        if (sIp != null) {
            notifyIp(listener);
        }
    }

    /**
     * TA stays on until the country is known; then the game's per-country setting decides.
     */
    public static boolean isTAOn() {
        return TextUtils.isEmpty(sCountryCode) || AppConfig.isTAOn(sContext, sCountryCode);
    }

    /** Epoch seconds of the first start. */
    public static long getAppInstallSecs() {
        return FGUserDefault.getLongForKey(KEY_INSTALL_SECS, 0);
    }

    /** Days with a start, 1 on the first day. */
    public static int getAppActiveDays() {
        return (int) FGUserDefault.getLongForKey(KEY_ACTIVE_DAYS, 0);
    }

    /**
     * Each new token is sent once.
     */
    public static void uploadRemotePushToken(String token) {
        if (TextUtils.isEmpty(token) || token.equals(FGUserDefault.getStringForKey(KEY_PUSH_TOKEN, ""))) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("push_token", token);
        } catch (JSONException e) {
            return;
        }
        BaseLinkAnalytics.userSet(properties);
        FGUserDefault.setStringForKey(KEY_PUSH_TOKEN, token);
    }

    private static void notifyIp(MeltenoStaListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onIP(sIp, sCountryCode, isTAOn()));
    }

    /** The first IPv4 address of the device that is not a loopback one, or "". */
    private static String getLocalIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
