// Stand-in for the AppLovin MAX SDK: one filled ad.
package com.applovin.mediation;

import java.util.UUID;

public class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final String networkName;
    private final String networkPlacement;
    private final double revenue;
    private final String creativeId = UUID.randomUUID().toString();

    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, String networkPlacement, double revenue) {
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

    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAd(" + format + ", " + adUnitId + ", " + networkName + ", " + revenue + ")";
    }
}
