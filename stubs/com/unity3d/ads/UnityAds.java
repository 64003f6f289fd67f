// Stand-in for the Unity Ads SDK (com.unity3d.ads): initializes for a game id, loads a plain ad per
// placement once initialized, and shows it as a plain full-screen ad that takes a tap as a click and completes
// when closed, answering its listeners on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.StandInAds;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    private static final String TAG = "UnityAds";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = new HashSet<>();
    private static boolean sInitialized = false;

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Context context, final String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        // testMode is only logged here; in Unity Ads it makes the SDK serve test ads.
        Log.i(TAG, "initialize game " + gameId + (testMode ? " test" : ""));
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gameId == null || gameId.isEmpty()) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, "No game id");
                    return;
                }
                sInitialized = true;
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialized");
                    return;
                }
                sLoaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        if (!sLoaded.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Not loaded");
            return;
        }
        StandInAds.showFullScreen(activity, "Unity Ads " + placementId, new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsShowClick(placementId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Always COMPLETED here, even when the ad is closed at once; Unity Ads reports
                // SKIPPED for a skipped ad.
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
        listener.onUnityAdsShowStart(placementId);
    }
}
