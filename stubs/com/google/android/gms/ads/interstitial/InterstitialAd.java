// Stand-in for Google Mobile Ads: an interstitial that loads when the device is online and shows as
// StandInFullScreenAd does.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    protected InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // The load succeeds whenever the device is online, and the request is ignored, unlike the
        // real SDK.
        StandInAds.post(() -> {
            if (StandInAds.isConnected(context)) {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "No network"));
            }
        });
    }

    public void show(Activity activity) {
        show(activity, "Interstitial", () -> {});
    }
}
