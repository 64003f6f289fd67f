// Stand-in for the InMobi SDK: keeps the last user data pushed.
package com.inmobi.unifiedId;

import android.util.Log;

public class InMobiUnifiedIdService {
    private static InMobiUserDataModel pushed;

    public static void push(InMobiUserDataModel model) {
        pushed = model;
        Log.d("InMobiUnifiedIdService", "push " + model.getExtras());
    }

    public static InMobiUserDataModel getPushed() {
        return pushed;
    }
}
