/*
 * Runtime checks for a null reference, a boolean state and the calling thread, each returning
 * whether it passed so callers can back out instead of crashing. On failure, and only while the
 * DataTransferStation settings have the debugger enabled, an exception carrying the given or a
 * default message is built and passed to DGAdHandler.INSTANCE.onException. Otherwise the failure
 * shows only as the false result.
 */
package com.melteno.strategy.inhouse.common;

import android.os.Looper;

import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;

public class DGAdAssert {
    public static boolean checkNotNull(Object ref) {
        return checkNotNull(ref, null);
    }

    /**
     * A null errorMessage falls back to the default text. The method never throws itself; it
     * reports the exception and returns false.
     */
    public static boolean checkNotNull(Object ref, String errorMessage) {
        if (ref == null) {
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                if (errorMessage == null) {
                    errorMessage = "Object can not be null.";
                }

                NullPointerException e = new NullPointerException(errorMessage);
                DGAdHandler.INSTANCE.onException(e);
            }

            return false;
        }

        return true;
    }

    public static boolean checkState(boolean shouldBeTrue) {
        return checkState(shouldBeTrue, null);
    }

    public static boolean checkState(boolean shouldBeTrue, String errorMessage) {
        if (!shouldBeTrue && DataTransferStation.getSettings().isDebuggerEnabled()) {
            if (errorMessage == null) {
                errorMessage = "Illegal state.";
            }

            IllegalStateException e = new IllegalStateException(errorMessage);
            DGAdHandler.INSTANCE.onException(e);
        }

        return shouldBeTrue;
    }

    public static boolean checkUiThread() {
        return checkUiThread(null);
    }

    public static boolean checkUiThread(String errorMessage) {
        // Looper.myLooper() is null on a thread without a looper, so equals yields false and such
        // threads fail the check as well.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                if (errorMessage == null) {
                    errorMessage = "This method must be called from the UI thread.";
                }

                IllegalStateException e = new IllegalStateException(errorMessage);
                DGAdHandler.INSTANCE.onException(e);
            }

            return false;
        }

        return true;
    }
}
