// Stand-in for the AppLovin MAX SDK: a load request, with the network's placement and bid.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/**
 * The MAX SDK declares this as an interface, not a constructible class.
 */
public class MaxAdapterResponseParameters extends MaxAdapterParameters {
    private final String thirdPartyAdPlacementId;
    private final String bidResponse;

    public MaxAdapterResponseParameters(String adUnitId, Bundle serverParameters, Boolean hasUserConsent,
                                        String thirdPartyAdPlacementId, String bidResponse) {
        super(adUnitId, serverParameters, hasUserConsent);
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
        this.bidResponse = bidResponse;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }

    public String getBidResponse() {
        return bidResponse;
    }
}
