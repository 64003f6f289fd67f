// Stand-in for the AppLovin MAX SDK: a bid signal request.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/**
 * The MAX SDK declares this as an interface, not a class.
 */
public class MaxAdapterSignalCollectionParameters extends MaxAdapterParameters {
    private final String thirdPartyAdPlacementId;

    public MaxAdapterSignalCollectionParameters(String adUnitId, Bundle serverParameters, Boolean hasUserConsent,
                                                String thirdPartyAdPlacementId) {
        super(adUnitId, serverParameters, hasUserConsent);
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }
}
