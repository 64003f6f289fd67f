/*
 * Shared placement ids, a bid payload key and two timeout values used by the in-house ad strategy.
 */
package com.melteno.strategy.inhouse.common;

public class DGAdConstant {

    public static final String PLACEMENT_BANNER = "banner_0";
    public static final String PLACEMENT_INTERSTITIAL = "fullscreen_0";
    public static final String PLACEMENT_REWARDEDVIDEO = "rewardedvideo_0";

    public static final String BID_PAYLOAD = "bid_payload";

    public static final long TIME_OUT = 0L;
    /**
     * 1000 * 60L evaluates to 60000.
     */
    public static final long DISCARD_TIME_OUT = 1000 * 60L;
}
