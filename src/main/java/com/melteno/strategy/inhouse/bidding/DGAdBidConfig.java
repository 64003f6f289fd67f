/*
 * Holds the bidding platforms for one country. The priorities are built from the JSON config with
 * the placement's ad type, and the platform id array is derived from those priorities.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.internal.DGAdPriority;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import org.json.JSONObject;

public class DGAdBidConfig {

    private String[] mPlatforms;
    private DGAdPriority[] mPriorities;

    public static DGAdBidConfig build(JSONObject bidConfig, String country, DGAdPlacementData placementData) {
        DGAdBidConfig dgAdBidConfig = new DGAdBidConfig();

        dgAdBidConfig.mPriorities = DGAdConfig.toPriorities(DGAdConfig.getCountryPlatforms(bidConfig, country), placementData.getAdType());
        // Platform ids come from the priorities just built, so both arrays describe the same
        // config.
        dgAdBidConfig.mPlatforms = DGAdConfig.getPlatforms(dgAdBidConfig.mPriorities);

        return dgAdBidConfig;
    }

    public DGAdPriority[] getPriorities() {
        return mPriorities;
    }

    public String[] getPlatforms() {
        return mPlatforms;
    }
}
