// Stand-in for Facebook BiddingKit (com.facebook.biddingkit): kit start-up, logged.
package com.facebook.biddingkit.bridge;

import android.content.Context;
import android.util.Log;

public class BiddingKit {
    /**
     * Only logs; the real kit initialises.
     */
    public static void init(Context context) {
        Log.i("BiddingKit", "init " + context.getPackageName());
    }

    public static void setDebugBuild(boolean debugBuild) {
        Log.i("BiddingKit", "debug build " + debugBuild);
    }
}
