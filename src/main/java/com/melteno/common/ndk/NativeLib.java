/*
 * Loads the common_ndk native library when the class is initialized and passes the application
 * Context to native code through init. An Exception or UnsatisfiedLinkError while loading, and an
 * Exception during init, is recorded through AppContext rather than thrown.
 */
package com.melteno.common.ndk;

import android.content.Context;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.util.StringUtil;

public class NativeLib {

    static {
        try {
            System.loadLibrary("common_ndk");
        } catch (Exception | UnsatisfiedLinkError e) {
            AppContext.recordException(e);
        }
    }

    private NativeLib() {}

    public static void init(Context context) {
        try {
            if (AppContext.getInstance().isEnableLog()) {
                DGLog.d("CommonNdk", StringUtil.format("init version %s", "0.3.0"));
            }
            setContext(context);
        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }

    public static native void setContext(Context context);

}
