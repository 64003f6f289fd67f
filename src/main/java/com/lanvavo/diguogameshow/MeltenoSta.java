/*
 * Collects the device's local IPv4 address and country once at start and pushes them to registered
 * listeners on the main thread, together with whether TA is on for that country. Install time and
 * active days are read from UnitySta on demand. Push tokens go to BaseLink as a user property and
 * are remembered in FGUserDefault so the same token is not sent again.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.zenbevio.melteno.UnitySta;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game SDK's own statistics: install time and active days (the figures UnitySta keeps), the
 * device's address and country for the listeners, and the push token, sent to BaseLink as a user
 * property.
 */
public class MeltenoSta {
    /**
     * FGUserDefault key for the last token uploaded.
     */
    private static final String KEY_PUSH_TOKEN = "melteno_sta_push_token";

    /**
     * Copy-on-write, so start can iterate while another thread adds a listener.
     */
    private static final List<MeltenoStaListener> sListeners = new CopyOnWriteArrayList<>();
    private static Context sContext;
    private static String sIp;
    private static String sCountryCode;

    /**
     * Called once by MeltenoGameShow.setContext.
     */
    static void start(Context context) {
        // Set before any notification, since isTAOn reads AppConfig through this context.
        sContext = context;
        sCountryCode = FGHelper.getCountryCode();
        // "" when no address is found, which still marks the start as done for addListener.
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
        // sIp is null only before start, since getLocalIp returns "" rather than null.
        if (sIp != null) {
            notifyIp(listener);
        }
    }

    /**
     * TA stays on until the country is known; then the game's per-country setting decides.
     */
    public static boolean isTAOn() {
        // An empty country keeps TA on; otherwise AppConfig's key for that country decides, e.g.
        // ta_on_US set to false turns it off.
        return TextUtils.isEmpty(sCountryCode) || AppConfig.isTAOn(sContext, sCountryCode);
    }

    /** Epoch seconds of the first open. */
    public static long getAppInstallSecs() {
        // Integer division truncates, e.g. 5999 gives 5.
        return UnitySta.getAppActivateTime() / 1000;
    }

    /** Days the app was opened on, 1 on the first day. */
    public static int getAppActiveDays() {
        return UnitySta.getAppOpenDays();
    }

    /**
     * Each new token is sent once.
     */
    public static void uploadRemotePushToken(String token) {
        // Compared with the last uploaded token, so repeating a token does nothing and only a
        // changed one is sent.
        if (TextUtils.isEmpty(token) || token.equals(FGUserDefault.getStringForKey(KEY_PUSH_TOKEN, ""))) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("push_token", token);
        } catch (JSONException e) {
            return;
        }
        // Sent before the token is stored; when building the properties fails, nothing is stored
        // and the next call retries.
        BaseLinkAnalytics.userSet(properties);
        FGUserDefault.setStringForKey(KEY_PUSH_TOKEN, token);
    }

    private static void notifyIp(MeltenoStaListener listener) {
        // The fields and isTAOn are read when the post runs, not when it is queued, so the
        // listener sees the values current at that moment.
        new Handler(Looper.getMainLooper()).post(() -> listener.onIP(sIp, sCountryCode, isTAOn()));
    }

    /** The first IPv4 address of the device that is not a loopback one, or "". */
    private static String getLocalIp() {
        try {
            // getNetworkInterfaces can return null; the exception Collections.list then throws
            // falls into the catch and gives "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // Interfaces and addresses are visited in the order the system lists them;
                        // the first match wins.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
