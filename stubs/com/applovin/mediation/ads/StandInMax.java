// Stand-in for the AppLovin MAX SDK: how its plain ads are filled, shown and failed. With no ad server
// here, what one impression of an ad unit pays (in USD, as MAX reports revenue) is the run's setting
// "max.revenue.<adUnitId>" (a system property); without one the unit's ads pay 0. A full-screen AdMob fill
// holds the Google Mobile Ads ad that shows it and pays what that ad pays (StandInAds.valueMicros).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.SDKUtilities;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class StandInMax {
    /** The settings' extra parameter that names the network filling every request. */
    public static final String TEST_MODE_NETWORK = "test_mode_network";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInMax() {}

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else MAIN.post(runnable);
    }

    /** Why a request can't be filled now, or null when it can. */
    public static MaxError checkCanLoad(Context context) {
        if (!AppLovinSdk.getInstance(context).isInitialized()) {
            return new MaxError(MaxError.NOT_INITIALIZED, "The SDK is not initialized");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new MaxError(MaxError.NO_NETWORK, "No network");
        }
        return null;
    }

    /** What one impression of the unit's own fill pays, in USD: the run's setting, else 0. */
    public static double revenue(String adUnitId) {
        return Double.parseDouble(System.getProperty("max.revenue." + adUnitId, "0"));
    }

    /**
     * Fills a request: the test-mode network (else AppLovin) at the unit's revenue, unless
     * an Amazon bid in the local extras pays more.
     */
    public static MaxAd fill(Context context, MaxAdFormat format, String adUnitId, Map<String, Object> localExtras) {
        String network = AppLovinSdk.getInstance(context).getSettings().getExtraParameter(TEST_MODE_NETWORK);
        if (network == null || network.isEmpty()) network = "AppLovin";
        String placement = adUnitId;
        double revenue = revenue(adUnitId);
        Object amazon = localExtras.get("amazon_ad_response");
        if (amazon instanceof DTBAdResponse) {
            DTBAdResponse response = (DTBAdResponse) amazon;
            double amazonRevenue = Double.parseDouble(SDKUtilities.getPricePoint(response)) / 1000.0;
            if (amazonRevenue > revenue) {
                network = "Amazon Publisher Services";
                placement = SDKUtilities.getBidInfo(response);
                revenue = amazonRevenue;
            }
        }
        return new MaxAd(format, adUnitId, network, placement, revenue);
    }

    /**
     * Fills a full-screen request as fill does. An AdMob fill first loads, for its network placement, the AdMob
     * ad that it then holds, as MAX's AdMob adapter does.
     */
    public static void fillFullScreen(Activity activity, MaxAdFormat format, String adUnitId, Map<String, Object> localExtras,
                                      Consumer<MaxAd> onFilled, Consumer<MaxError> onFailed) {
        MaxAd ad = fill(activity, format, adUnitId, localExtras);
        if (!ad.getNetworkName().toLowerCase(Locale.ROOT).contains("admob")) {
            onFilled.accept(ad);
            return;
        }
        Consumer<Object> holding = admobAd -> onFilled.accept(new MaxAd(format, adUnitId, ad.getNetworkName(),
                ad.getNetworkPlacement(), ad.getRevenue(), admobAd));
        Consumer<LoadAdError> failed = error -> onFailed.accept(new MaxError(MaxError.NO_FILL, error.getMessage()));
        AdRequest request = new AdRequest.Builder().build();
        if (format == MaxAdFormat.REWARDED) {
            RewardedAd.load(activity, ad.getNetworkPlacement(), request, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    holding.accept(rewardedAd);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    failed.accept(error);
                }
            });
        } else {
            InterstitialAd.load(activity, ad.getNetworkPlacement(), request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    holding.accept(interstitialAd);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    failed.accept(error);
                }
            });
        }
    }

    /**
     * Shows a plain full-screen ad, through the AdMob ad an AdMob fill holds; a tap on it runs onClick, its close
     * button onClose.
     */
    public static void showFullScreen(Activity activity, MaxAd ad, final Runnable onClick, final Runnable onClose) {
        FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                onClick.run();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onClose.run();
            }
        };
        Object admobAd = ad.getAdmobAd();
        if (admobAd instanceof InterstitialAd) {
            ((InterstitialAd) admobAd).setFullScreenContentCallback(callback);
            ((InterstitialAd) admobAd).show(activity);
        } else if (admobAd instanceof RewardedAd) {
            ((RewardedAd) admobAd).setFullScreenContentCallback(callback);
            ((RewardedAd) admobAd).show(activity, null);
        } else {
            StandInAds.showFullScreen(activity, ad.getFormat().getLabel() + " ad from " + ad.getNetworkName(), onClick, onClose);
        }
    }
}
