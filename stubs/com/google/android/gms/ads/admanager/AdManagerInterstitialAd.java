// Stand-in for Google Mobile Ads: an Ad Manager interstitial.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * This class has no load of its own here, and the inherited InterstitialAd.load never creates one.
 */
public class AdManagerInterstitialAd extends InterstitialAd {
    protected AdManagerInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
