/*
 * Base activity for the game: it keeps the screen immersive, subscribes to MeltenoSta for the
 * device's address and country, and exposes hooks a subclass calls to start ads, billing and the
 * wait for the game settings. The country flows from MeltenoSta into onIP, which keeps the last
 * non-empty value for getCountryCode, and the settings signal arrives through requestRemoteConfig
 * into onComplete on the UI thread. Subclasses supply the content view and may override onIP and
 * onComplete to act on these events.
 */
package com.engin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdManager;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.iap.googleplay.UnityIapImpl;
import com.zenbevio.melteno.UnitySta;

/**
 * The game's activity: hosts the game view, hears the game SDK's address and country and the game
 * settings, and starts ads and billing for the game.
 */
public abstract class GameActivity extends Activity {
    /**
     * Null until MeltenoSta reports a non-empty country.
     */
    private String countryCode;

    /**
     * Kept in a field so the same listener object is the one registered; MeltenoSta posts its
     * calls to the main thread.
     */
    private final MeltenoStaListener staListener = new MeltenoStaListener() {
        @Override
        public void onIP(String ip, String cc, boolean isTaOn) {
            // The game SDK tells no test accounts apart.
            GameActivity.this.onIP(ip, cc, false);
        }

        @Override
        public void onNetworkInfo(String networkInfo) {
        }
    };

    /** The view that holds the game. */
    protected abstract ViewGroup getContentView();

    protected void runOnRenderThread(Runnable runnable) {
        // By default this just runs the task on the UI thread; a subclass with its own render
        // thread can override it.
        runOnUiThread(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        // Added after super.onCreate; if MeltenoSta already knows the address, the listener hears
        // it at once through a post to the main thread.
        MeltenoSta.addListener(staListener);
    }

    /** Called once the game settings have been loaded. */
    public void onComplete(boolean result, boolean throughBank) {
    }

    /** Called with the device's address and country once the game SDK knows them. */
    public void onIP(String ip, String cc, boolean isTestAccount) {
        // An empty or null country never overwrites a known one, so a later empty report keeps,
        // e.g., "US".
        if (!TextUtils.isEmpty(cc)) {
            countryCode = cc;
        }
    }

    /** The country from the game SDK, else the one the statistics know; never null. */
    public String getCountryCode() {
        // Example: before any report countryCode is null, so the statistics' country is returned.
        return TextUtils.isEmpty(countryCode) ? UnitySta.getCountryCode() : countryCode;
    }

    public void initAd(DGAdManager adTactic, DGAdSettings settings) {
        // Passes this activity to the ad mediation manager, so ads are tied to this activity
        // instance.
        DGAdMediationManager.INSTANCE.init(this, adTactic, settings);
    }

    /** Waits for the game settings and reports them through onComplete. */
    public void requestRemoteConfig() {
        // AppConfig may call back at once on the calling thread, so the hop to the UI thread keeps
        // onComplete on one thread; AppConfig always passes true, and throughBank is always false
        // here.
        AppConfig.addListener(result -> runOnUiThread(() -> onComplete(result, false)));
    }

    public void initIap(UnityIapImpl iap) {
        iap.init(this);
    }

    public void hideSystemUI() {
        // Lays the game out behind the system bars and hides them; IMMERSIVE_STICKY lets a swipe
        // show the bars briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
