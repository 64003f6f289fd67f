// Stand-in for Facebook BiddingKit (com.facebook.biddingkit): the ad formats a bid is asked for.
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90,
    BANNER_HEIGHT_250,
    INTERSTITIAL,
    REWARDED_VIDEO,
    NATIVE
}
