/*
 * Shows toasts through the application context, switching to the main thread, where toasts must be
 * created.
 */
package com.melteno.common.util;

import android.widget.Toast;

import com.melteno.common.AppContext;

public final class UiUtil {

    private UiUtil() {}

    /** Shows a short toast on the main thread. */
    public static void toast(String msg) {
        AppContext.run(() -> Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
