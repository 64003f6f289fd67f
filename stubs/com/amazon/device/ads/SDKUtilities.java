// Stand-in for Amazon Publisher Services: what a bid response carries to the mediation.
package com.amazon.device.ads;

public class SDKUtilities {
    /** The bid's price per thousand impressions, in USD. */
    public static String getPricePoint(DTBAdResponse response) {
        // This gives the bid price itself as text, whereas APS returns an encoded price-point key.
        return String.valueOf(response.getEcpm());
    }

    /** The bid's creative, for DTBAdView.fetchAd. */
    public static String getBidInfo(DTBAdResponse response) {
        return "amazon_bid:" + response.getSize().getSlotUUID();
    }
}
