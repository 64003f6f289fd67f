/*
 * Parses one platform's priority entry from JSON into a platform id, an eCPM and an on/off state;
 * build returns null for a null object, and isValid treats only state 0 as off.
 */
package com.melteno.strategy.inhouse.internal;

import org.json.JSONObject;

public class DGAdPriority {
    private String mPlatformId = null;
    private double mEcpm;
    private int mState;

    public static DGAdPriority build(JSONObject obj) {
        if (null == obj) {
            return null;
        }

        DGAdPriority dgAdPriority = new DGAdPriority();
        dgAdPriority.mPlatformId = obj.optString("platform");
        // A missing ecpm becomes 0, and the value passes through float before it is stored as a
        // double.
        dgAdPriority.mEcpm = (float) obj.optDouble("ecpm", 0.0f);
        //state 默认打开
        dgAdPriority.mState = obj.optInt("state", 1);

        return dgAdPriority;
    }

    public boolean isValid() {
        return 0 != mState;
    }

    public int getState() {
        return mState;
    }

    public double getEcpm() {
        return mEcpm;
    }

    public String getPlatformId() {
        return mPlatformId;
    }
}
