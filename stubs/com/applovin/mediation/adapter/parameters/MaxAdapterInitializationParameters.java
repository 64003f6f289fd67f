// Stand-in for the AppLovin MAX SDK.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public class MaxAdapterInitializationParameters extends MaxAdapterParameters {
    public MaxAdapterInitializationParameters(String adUnitId, Bundle serverParameters, Boolean hasUserConsent) {
        super(adUnitId, serverParameters, hasUserConsent);
    }
}
