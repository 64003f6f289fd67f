// Stand-in for the Unity Ads SDK (com.unity3d.ads): consent and user metadata, logged on commit.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> mEntries = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        mEntries.put(key, value);
        return true;
    }

    /**
     * Only logs the entries, where the Unity Ads commit hands them to the SDK.
     */
    public void commit() {
        Log.i("UnityAds", "metadata " + mEntries);
    }
}
