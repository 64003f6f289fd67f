// Stand-in for the AppLovin MAX SDK: one filled ad. An AdMob fill holds the AdMob ad behind it, as MAX's
// AdMob adapter keeps it.
package com.applovin.mediation;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.UUID;

public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final String networkName;
    private final String networkPlacement;
    private final double revenue;
    /**
     * A fresh random ID is made for each ad object, where MAX reports the network's creative ID if
     * any, so it never matches across fills of the same creative.
     */
    private final String creativeId = UUID.randomUUID().toString();
    private final InterstitialAd admobInterstitialAd;
    private final RewardedAd admobRewardedAd;

    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, String networkPlacement, double revenue) {
        this(format, adUnitId, networkName, networkPlacement, revenue, null);
    }

    /** admobAd: the InterstitialAd or RewardedAd behind an AdMob fill, else null. */
    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, String networkPlacement, double revenue,
                 Object admobAd) {
        this.admobInterstitialAd = admobAd instanceof InterstitialAd ? (InterstitialAd) admobAd : null;
        this.admobRewardedAd = admobAd instanceof RewardedAd ? (RewardedAd) admobAd : null;
        this.format = format;
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.revenue = revenue;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    /** Revenue of one impression, in USD. */
    public double getRevenue() {
        return revenue;
    }

    public String getDspId() {
        return null;
    }

    public String getDspName() {
        return null;
    }

    public String getAdReviewCreativeId() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /** The AdMob ad behind an AdMob fill, else null. */
    public Object getAdmobAd() {
        return admobInterstitialAd != null ? admobInterstitialAd : admobRewardedAd;
    }

    /**
     * This is always null here, whereas MAX returns the waterfall the ad loaded through.
     */
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAd(" + format + ", " + adUnitId + ", " + networkName + ", " + revenue + ")";
    }
}
