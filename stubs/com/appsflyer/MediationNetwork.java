// Stand-in for the AppsFlyer Android SDK's MediationNetwork (only the constants this project uses).
package com.appsflyer;

public enum MediationNetwork {
    GOOGLE_ADMOB,
    TRADPLUS,
    APPLOVIN_MAX,
    CUSTOM_MEDIATION
}
