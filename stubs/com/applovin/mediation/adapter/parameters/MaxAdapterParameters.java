// Stand-in for the AppLovin MAX SDK: what every adapter call is given.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

/**
 * A constructible class here; the MAX SDK declares it an interface.
 */
public class MaxAdapterParameters {
    private final String adUnitId;
    private final Bundle serverParameters;
    private final Boolean hasUserConsent;

    public MaxAdapterParameters(String adUnitId, Bundle serverParameters, Boolean hasUserConsent) {
        this.adUnitId = adUnitId;
        this.serverParameters = serverParameters;
        this.hasUserConsent = hasUserConsent;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Boolean hasUserConsent() {
        return hasUserConsent;
    }
}
