/*
 * Built from a Context but keeps no reference to it or to anything else.
 */
package com.melteno.common;

import android.content.Context;

/**
 * The device the app runs on, as {@link AppContext#getDeviceInfo()} hands it out. Nothing reads
 * any of its details, so it holds none.
 */
public class DeviceInfo {

    public DeviceInfo(Context context) {
    }
}
