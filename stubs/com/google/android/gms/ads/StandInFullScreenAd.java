// Stand-in for Google Mobile Ads: what its interstitial and rewarded ads share. The ad shows once as a
// plain full-screen dialog (a tap on it is a click), pays the unit's value (StandInAds.valueMicros) and
// is dismissed by its close button.
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    /**
     * Always the AdMob adapter here; with mediation the real SDK names whichever adapter served
     * the ad.
     */
    private final ResponseInfo responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    private OnPaidEventListener onPaidEventListener;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows the ad labelled {@code kind}; {@code onClosed} runs when it is closed, before the dismissal is reported. */
    protected void show(Activity activity, String kind, Runnable onClosed) {
        if (shown) {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
            }
            return;
        }
        shown = true;
        StandInAds.showFullScreen(activity, kind + " " + adUnitId, () -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdClicked();
        }, () -> {
            // A rewarded ad's reward is granted here, on closing; the real SDK grants it while the
            // ad still shows, before the dismissal.
            onClosed.run();
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", StandInAds.valueMicros(adUnitId)));
        }
    }
}
