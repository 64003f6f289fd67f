/*
 * Saves each reported ANR as a separate JSON file under filesDir/anr_logs and logs a one-line
 * summary. reportAnr derives a file name from the ANR type and timestamp, serializes the AnrData
 * by hand through escapeJson, and writes it as UTF-8. The directory is created once, in the
 * constructor. Failures while serializing or writing are logged and swallowed, so I/O errors never
 * escape reportAnr.
 */
package com.lanvavo.diguogameshow.anr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultAnrReporter implements AnrReporter {
    private static final String ANR_DIR = "anr_logs";
    private static final String ANR_FILE_EXT = ".json";
    private static final String ANR_FILE_PREFIX = "anr_";
    private static final String PREFIX = "[BaseLinkAnrReporter] ";
    private static final String TAG = "FunGameShow";
    private final Context mContext;
    private final File mAnrDir;
    /**
     * Gates only the extra debug logs; files are written either way.
     */
    private final boolean DEBUG;

    public DefaultAnrReporter(Context context) {
        this(context, false);
    }

    public DefaultAnrReporter(Context context, boolean debug) {
        // The application context keeps this reporter from holding the caller's short-lived
        // Context.
        this.mContext = context.getApplicationContext();
        this.mAnrDir = new File(this.mContext.getFilesDir(), ANR_DIR);
        this.DEBUG = debug;
        // The directory is created only here. If creation fails, or the directory is removed
        // later, each write fails and saveAnrToFile logs the error.
        ensureDirectoryExists();
    }

    /**
     * The summary log is written even when saving failed, because saveAnrToFile catches its own
     * errors.
     */
    @Override
    public void reportAnr(AnrData data) {
        if (this.DEBUG) {
            Log.d(TAG, PREFIX + "reportAnr: " + data.eventId);
        }
        saveAnrToFile(data);
        Log.i(TAG, PREFIX + "ANR detected: type=" + (data.type != null ? data.type.getName() : "unknown") +
                ", reason=" + data.anrReason + ", duration=" + data.duration);
    }

    private void ensureDirectoryExists() {
        if (!this.mAnrDir.exists()) {
            boolean created = this.mAnrDir.mkdirs();
            if (created) {
                Log.i(TAG, PREFIX + "Created ANR log directory: " + this.mAnrDir.getAbsolutePath());
            } else {
                Log.e(TAG, PREFIX + "Failed to create ANR log directory");
            }
        }
    }

    /**
     * Any exception from serializing or writing is logged and dropped.
     */
    private void saveAnrToFile(AnrData data) {
        String filename = generateFilename(data);
        File file = new File(this.mAnrDir, filename);
        try {
            String json = anrDataToJson(data);
            writeToFile(file, json);
            if (this.DEBUG) {
                Log.d(TAG, PREFIX + "Saved ANR to: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, PREFIX + "Failed to save ANR data", e);
        }
    }

    /**
     * The name is anr_<type>_<yyyyMMdd_HHmmss>.json in the device's default time zone, and a null
     * type becomes "unknown". Two ANRs of one type in the same second share a name, and the later
     * write replaces the earlier file.
     */
    private String generateFilename(AnrData data) {
        String typeName = data.type != null ? data.type.getName() : "unknown";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date date = new Date(data.timestamp);
        return ANR_FILE_PREFIX + typeName + "_" + dateFormat.format(date) + ANR_FILE_EXT;
    }

    /**
     * Exceptions from opening or writing propagate to saveAnrToFile. Only a failure while closing
     * is ignored.
     */
    private void writeToFile(File file, String content) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds the JSON by hand in a fixed field order. String fields go through escapeJson, numbers
     * are written raw, and a null type is written as "unknown".
     */
    private String anrDataToJson(AnrData data) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"eventId\": \"").append(escapeJson(data.eventId)).append("\",\n");
        sb.append("  \"timestamp\": ").append(data.timestamp).append(",\n");
        sb.append("  \"type\": \"").append(data.type != null ? data.type.getName() : "unknown").append("\",\n");
        sb.append("  \"stackTrace\": \"").append(escapeJson(data.stackTrace)).append("\",\n");
        sb.append("  \"anrReason\": \"").append(escapeJson(data.anrReason)).append("\",\n");
        sb.append("  \"duration\": ").append(data.duration).append(",\n");
        sb.append("  \"packageName\": \"").append(escapeJson(data.packageName)).append("\",\n");
        sb.append("  \"appVersion\": \"").append(escapeJson(data.appVersion)).append("\",\n");
        sb.append("  \"apiLevel\": ").append(data.apiLevel).append(",\n");
        sb.append("  \"deviceBrand\": \"").append(escapeJson(data.deviceBrand)).append("\",\n");
        sb.append("  \"deviceModel\": \"").append(escapeJson(data.deviceModel)).append("\"\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Backslash is replaced first so the backslashes added by the later replacements are not
     * doubled; for example a"b becomes a\"b. Null yields an empty string, so absent fields appear
     * as "" in the JSON.
     */
    private String escapeJson(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
