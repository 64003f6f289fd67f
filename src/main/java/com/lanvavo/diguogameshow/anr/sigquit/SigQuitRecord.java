/*
 * Holds one captured SIGQUIT event in memory: its time, signal number, stack trace, type and event
 * id, plus process and device details. The constructor fills those details from the process that
 * runs it. SigQuitStorage creates these records from native files and from its own stored strings.
 */
package com.lanvavo.diguogameshow.anr.sigquit;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SigQuit Record for storage and retrieval
 * <p>
 * Represents a SIGQUIT signal capture with all necessary metadata.
 */
public class SigQuitRecord {

    /**
     * Milliseconds since the epoch, since both formatters pass it straight to Date.
     */
    public long timestamp;
    public int signalNumber;
    public String stackTrace;
    public String type;

    // Basic metadata
    public String eventId;
    public int pid;
    public int apiLevel;
    public String packageName;
    public String appVersion;
    public String deviceBrand;
    public String deviceModel;

    public boolean isPerceivable;

    public SigQuitRecord(long timestamp, int signalNumber, String stackTrace, String type, String eventId) {
        this.timestamp = timestamp;
        this.signalNumber = signalNumber;
        this.stackTrace = stackTrace;
        this.type = type;
        this.eventId = eventId;

        // Initialize default values
        this.pid = android.os.Process.myPid();
        // pid, API level, brand and model describe the process running this constructor, not
        // necessarily the one that captured the signal; SigQuitStorage.toSigQuitRecord copies in
        // the file's values afterwards.
        this.apiLevel = Build.VERSION.SDK_INT;
        // Empty rather than null until a caller sets them, so string concatenation never prints
        // null.
        this.packageName = "";
        this.appVersion = "";
        this.deviceBrand = Build.BRAND;
        this.deviceModel = Build.MODEL;
        this.isPerceivable = true; // Default to perceivable
    }

    /**
     * Get formatted timestamp string
     */
    public String getFormattedTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(timestamp));
    }

    /**
     * Get stack trace preview (first N lines)
     */
    public String getStackTracePreview(int maxLines) {
        if (stackTrace == null) return "";

        // split drops trailing empty strings, so a trace ending in newlines does not count blank
        // final lines. Example: five lines with maxLines 2 give the first two lines and then "...
        // (3 more lines)". maxLines 0 gives only that note, after a leading newline.
        String[] lines = stackTrace.split("\n");
        StringBuilder preview = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, maxLines); i++) {
            if (i > 0) preview.append("\n");
            preview.append(lines[i]);
        }
        if (lines.length > maxLines) {
            preview.append("\n... (").append(lines.length - maxLines).append(" more lines)");
        }
        return preview.toString();
    }

    /**
     * Check if the process was in perceptible state (foreground)
     */
    public boolean isPerceivable() {
        return isPerceivable;
    }

    @Override
    public String toString() {
        return "SigQuitRecord{" +
                "eventId='" + eventId + '\'' +
                ", timestamp=" + timestamp + " (" + getFormattedTimestamp() + ")" +
                ", signal=" + signalNumber +
                ", type='" + type + '\'' +
                ", pid=" + pid +
                ", perceivable=" + isPerceivable +
                '}';
    }
}
