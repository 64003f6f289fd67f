/*
 * Debug-only helpers for logging, toasts and dialogs, plus JSON and UTC time arithmetic. The log
 * switch and dialog switch are static flags shared by every caller in the process. Both flags can
 * only be turned on. The time methods return epoch seconds, not milliseconds, so their results can
 * be compared directly with isWithinDays and isOlderThanDays.
 */
package com.melteno.engage.te.util;

import android.app.AlertDialog;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.util.UiUtil;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CommonUtils {


    private final static String TAG = "TEABTest";
    //是否打开日志
    private static boolean forceOpenLog = false;
    //是否禁用弹窗
    private static boolean disableDialog = false;

    /**
     * Logs when the app is in debug mode or when setForceOpenLog has been called. Any exception
     * from AppContext is logged instead of thrown.
     */
    public static void debugLog(String log) {
        try {
            if (AppContext.getInstance().isDebug() || forceOpenLog) {
                Log.d(TAG, log);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Unlike debugLog, forceOpenLog is ignored here, so a forced-log release build still shows no
     * toasts.
     */
    public static void showToast(String msg) {
        try {
            if (AppContext.getInstance().isDebug()) {
                UiUtil.toast(msg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Shows only in debug mode and only until setDisableDialog is called. Without a current
     * activity the message falls back to a toast and the title is dropped.
     */
    public static void showCommonDialog(String title, String message, String buttonText) {
        try {
            if (AppContext.getInstance().isDebug()) {
                if (!disableDialog) {
                    if (null == AppContext.getInstance().getActivity()) {
                        UiUtil.toast(message);
                        Log.e(TAG, "getActivity is null");
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            AppContext.getInstance().getActivity()
                    );
                    if (!isNullOrEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(message);
                    // An empty or null buttonText adds no positive button.
                    if (!isNullOrEmpty(buttonText)) {
                        builder.setPositiveButton(buttonText, (dialog, which) -> {
                            dialog.dismiss();
                        });
                    }
                    builder.create().show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * There is no setter to turn this back off.
     */
    public static void setForceOpenLog() {
        forceOpenLog = true;
    }

    public static void setDisableDialog() {
        disableDialog = true;
    }


    public static String getJsonString(JSONObject jsonObject, String fieldName) {
        return jsonObject.optString(fieldName, "");
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }


    /**
     * Truncates the current instant to 00:00 UTC of the same day and converts to seconds, e.g.
     * 86400*N + 3600 s becomes 86400*N.
     */
    public static long getUtcTimestampAtDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    public static long getUtcTimestampAtWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first day of the week must be Monday before DAY_OF_WEEK is set. Otherwise, on a
        // Sunday-first calendar, a Sunday would resolve forward to the next Monday instead of back
        // to the previous one.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The difference is absolute, so argument order does not matter. With days=1, a gap of 86399 s
     * is within and 86400 s is not; isOlderThanDays is the exact complement.
     */
    public static boolean isWithinDays(long timestamp1, long timestamp2, long days) {
        long expectedDifference = days * TimeUnit.DAYS.toSeconds(1);
        long actualDifference = Math.abs(timestamp1 - timestamp2);
        return actualDifference < expectedDifference;
    }

    public static boolean isOlderThanDays(long timestamp1, long timestamp2, long days) {
        long expectedDifference = days * TimeUnit.DAYS.toSeconds(1);
        long actualDifference = Math.abs(timestamp1 - timestamp2);
        return actualDifference >= expectedDifference;
    }

}
