// Stand-in for Google Mobile Ads: the result of initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
