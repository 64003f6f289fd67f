package com.melteno.common;

import android.content.Context;
import android.os.Build;

/**
 * The device the app runs on, gathered once from the given context.
 */
public class DeviceInfo {
    private final String manufacturer;
    private final String model;
    private final int sdkInt;
    private final String packageName;

    public DeviceInfo(Context context) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        sdkInt = Build.VERSION.SDK_INT;
        packageName = context.getPackageName();
    }

    @Override
    public String toString() {
        return manufacturer + " " + model + " (SDK " + sdkInt + ") " + packageName;
    }
}
