// Stand-in for the InMobi SDK: only whether it has been initialised, which its mediation adapter
// (not part of this project) would do.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    private static boolean initialized;

    public static void init(Context context, String accountId) {
        initialized = accountId != null && !accountId.isEmpty();
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }
}
