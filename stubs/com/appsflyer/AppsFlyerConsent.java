// Stand-in for the AppsFlyer Android SDK's AppsFlyerConsent: holds the DMA consent choices.
package com.appsflyer;

public class AppsFlyerConsent {
    private final boolean isUserSubjectToGDPR;
    private final Boolean hasConsentForDataUsage;
    private final Boolean hasConsentForAdsPersonalization;
    private final Boolean hasConsentForAdStorage;

    public AppsFlyerConsent(boolean isUserSubjectToGDPR, Boolean hasConsentForDataUsage,
                            Boolean hasConsentForAdsPersonalization, Boolean hasConsentForAdStorage) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
        this.hasConsentForAdStorage = hasConsentForAdStorage;
    }

    @Override
    public String toString() {
        return "gdpr=" + isUserSubjectToGDPR + " dataUsage=" + hasConsentForDataUsage
                + " adsPersonalization=" + hasConsentForAdsPersonalization + " adStorage=" + hasConsentForAdStorage;
    }
}
