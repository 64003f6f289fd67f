// Stand-in for the AppsFlyer Android SDK's CrossPromotionHelper (only the members this project calls):
// logs the cross-promotion impression or click and opens the promoted app's store page.
package com.appsflyer.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

public class CrossPromotionHelper {
    private static final String TAG = "AppsFlyer";

    public static void logCrossPromoteImpression(Context context, String appId, String campaign,
                                                 Map<String, String> parameters) {
        Log.i(TAG, "logCrossPromoteImpression " + appId + " campaign=" + campaign + " " + parameters);
    }

    public static void logAndOpenStore(Context context, String appId, String campaign,
                                       Map<String, String> parameters) {
        Log.i(TAG, "logAndOpenStore " + appId + " campaign=" + campaign + " " + parameters);
        // Opens the store page directly; the SDK first resolves a cross-promotion link through
        // AppsFlyer before the store opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store app: " + e.getMessage());
        }
    }
}
