package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.anr.AnrHelper;
import com.lanvavo.diguogameshow.anr.AnrManager;
import com.melteno.common.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the game SDK. The first setContext sets it up: the statistics figures and ANR
 * monitoring, whose manager BaseLink's ANR sync reads, then the values left pending until then.
 */
public class MeltenoGameShow {
    private static final String TAG = "FunGameShow";

    private static Context sContext;
    private static AnrManager sAnrManager;
    private static boolean sInited = false;
    private static final Map<String, String> sPending = new HashMap<>();

    static {
        try {
            // The SDK's native module; AnrManager's native methods are bound from it.
            System.loadLibrary("diguogameshow");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "[MeltenoGameShow] Failed to load native library 'diguogameshow'", e);
        }
    }

    /**
     * Every call keeps the newest application context; only the first sets the SDK up.
     */
    public static synchronized void setContext(Context context) {
        if (context == null) {
            return;
        }
        sContext = context.getApplicationContext();
        if (sInited) {
            return;
        }
        MeltenoSta.start(sContext);
        sAnrManager = AnrHelper.initializeAndStart(sContext);
        sInited = true;
        applyPending();
    }

    public static synchronized boolean isInited() {
        return sInited;
    }

    /**
     * Keeps a value for the SDK until it is set up; "token" is the push token.
     */
    public static synchronized void pending(String key, String value) {
        sPending.put(key, value);
        if (sInited) {
            applyPending();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /** The game activity, or null while there is none. */
    public static Activity getMainActivity() {
        return AppContext.getInstance().getActivity();
    }

    /** Null until setContext has started ANR monitoring. */
    public static AnrManager getAnrManager() {
        return sAnrManager;
    }

    private static void applyPending() {
        String token = sPending.remove("token");
        if (!TextUtils.isEmpty(token)) {
            MeltenoSta.uploadRemotePushToken(token);
        }
    }
}
