// Stand-in for Google Play services (com.google.android.gms.common): its availability check. The stand-ins
// under stubs/ play the services here, so they are always available and need no resolution.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Intent getErrorResolutionIntent(Context context, int errorCode, String trackingSource) {
        return null;
    }

    public String getErrorString(int errorCode) {
        // Any code other than SUCCESS gets SERVICE_VERSION_UPDATE_REQUIRED here; Play services
        // names each code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_VERSION_UPDATE_REQUIRED";
    }
}
