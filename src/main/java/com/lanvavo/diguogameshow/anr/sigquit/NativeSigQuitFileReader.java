/*
 * Reads the sigquit_*.json files kept in the anr folder of the app's internal files directory into
 * NativeAnrFileData objects, and deletes them on request. getNativeAnrFiles lists the folder and
 * passes each matching file to readAnrFile. It drops files that fail to read or parse and sorts
 * the rest newest first by their timestamp field. The class keeps no state, so every call reflects
 * the files present at that moment.
 */
package com.lanvavo.diguogameshow.anr.sigquit;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取并解析 Native SigQuit 文件的工具类
 * <p>
 * 直接从文件系统读取 JSON 数据。
 */
public class NativeSigQuitFileReader {

    private static final String TAG = "FunGameShow";

    /**
     * Native SigQuit 文件默认存储目录（使用文件系统而非 SharedPreferences）
     * 路径：{FILES_DIR}/anr/
     */
    private static final String NATIVE_ANR_DIR = "anr";

    /**
     * 获取所有 Native SigQuit 文件记录
     *
     * @param context Context
     * @return Native SigQuit 记录列表
     */
    public static List<NativeAnrFileData> getNativeAnrFiles(Context context) {
        // Every return path hands back this list, possibly empty, so callers never receive null.
        List<NativeAnrFileData> records = new ArrayList<>();

        File anrDir = new File(context.getFilesDir(), NATIVE_ANR_DIR);
        Log.d(TAG, "[NativeSigQuitFileReader] Looking for ANR files in: " + anrDir.getAbsolutePath());
        Log.d(TAG, "[NativeSigQuitFileReader] Directory exists: " + anrDir.exists() + ", isDir: " + anrDir.isDirectory());

        // A missing folder, or a plain file with that name, means no records rather than an error.
        if (!anrDir.exists() || !anrDir.isDirectory()) {
            Log.d(TAG, "[NativeSigQuitFileReader] ANR directory does not exist: " + anrDir.getAbsolutePath());
            return records;
        }

        File[] files = anrDir.listFiles();
        Log.d(TAG, "[NativeSigQuitFileReader] Found " + (files != null ? files.length : 0) + " files in directory");

        // listFiles gives null when the path cannot be listed, for example on an I/O error, and
        // that is treated like an empty folder.
        if (files == null) {
            return records;
        }

        for (File file : files) {
            Log.d(TAG, "[NativeSigQuitFileReader] Checking file: " + file.getName());
        }

        for (File file : files) {
            // Both the sigquit_ prefix and the .json suffix are required here, so sigquit_1.txt is
            // skipped, although clearNativeAnrFiles would still delete it.
            if (file.getName().startsWith("sigquit_") && file.getName().endsWith(".json")) {
                NativeAnrFileData data = readAnrFile(file);
                // readAnrFile returns null on a read or JSON error, so one bad file is dropped
                // without stopping the scan.
                if (data != null) {
                    records.add(data);
                }
            }
        }

        // 按时间戳降序排列（最新的在前面）
        Collections.sort(records, new Comparator<NativeAnrFileData>() {
            @Override
            public int compare(NativeAnrFileData o1, NativeAnrFileData o2) {
                // The arguments are swapped to sort descending: timestamps 100 and 200 give
                // Long.compare(200, 100) > 0, which places 200 first. Long.compare also avoids the
                // overflow that subtracting two longs could cause.
                return Long.compare(o2.timestamp, o1.timestamp);
            }
        });

        return records;
    }

    /**
     * 读取单个 Native SigQuit 文件
     *
     * @param file 文件对象
     * @return Native SigQuit 数据对象，失败返回 null
     */
    private static NativeAnrFileData readAnrFile(File file) {
        StringBuilder content = new StringBuilder();

        // Line breaks are dropped while joining, which JSON tolerates because it needs no
        // whitespace between tokens; try-with-resources closes the reader on both paths.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "[NativeSigQuitFileReader] Failed to read file: " + file.getAbsolutePath(), e);
            return null;
        }

        try {
            // Text that is not a JSON object throws JSONException and yields null, but a valid
            // object with missing keys still succeeds.
            JSONObject json = new JSONObject(content.toString());
            NativeAnrFileData data = new NativeAnrFileData();
            data.filename = file.getName();
            data.filepath = file.getAbsolutePath();
            data.fileSize = file.length();

            // 解析 JSON 字段
            data.eventId = json.optString("eventId");
            // The opt getters do not throw on missing keys, giving 0 for numbers and an empty
            // string for strings. A file without a timestamp therefore gets 0, sorts after any
            // positive timestamp, and is later rejected by SigQuitStorage.toSigQuitRecord.
            data.timestamp = json.optLong("timestamp");
            data.pid = json.optInt("pid");
            data.mainThreadId = json.optInt("mainThreadId");
            data.mainThreadName = json.optString("mainThreadName");
            data.stackTrace = json.optString("stackTrace");
            data.anrReason = json.optString("anrReason");
            data.duration = json.optLong("duration");
            data.packageName = json.optString("packageName");
            data.appVersion = json.optString("appVersion");
            data.apiLevel = json.optInt("apiLevel");
            data.deviceBrand = json.optString("deviceBrand");
            data.deviceModel = json.optString("deviceModel");
            data.threadCount = json.optInt("threadCount");

            return data;
        } catch (JSONException e) {
            Log.e(TAG, "[NativeSigQuitFileReader] Failed to parse JSON from: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 清除所有 Native SigQuit 文件
     *
     * @param context Context
     * @return 清除的文件数量
     */
    public static int clearNativeAnrFiles(Context context) {
        File anrDir = new File(context.getFilesDir(), NATIVE_ANR_DIR);
        if (!anrDir.exists()) {
            return 0;
        }

        int count = 0;
        File[] files = anrDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Any name with the sigquit_ prefix is deleted, whatever its extension, and only
                // deletions that succeed are counted; the folder itself stays.
                if (file.getName().startsWith("sigquit_") && file.delete()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Native SigQuit 文件数据封装类
     */
    public static class NativeAnrFileData {
        /**
         * filename, filepath and fileSize come from the File, and the rest are copied from the
         * JSON keys of the same names, with defaults when a key is absent.
         */
        public String filename;
        public String filepath;
        public long fileSize;
        public String eventId;
        public long timestamp;
        public int pid;
        public int mainThreadId;
        public String mainThreadName;
        public String stackTrace;
        public String anrReason;
        public long duration;
        public String packageName;
        public String appVersion;
        public int apiLevel;
        public String deviceBrand;
        public String deviceModel;
        public int threadCount;

        /**
         * 获取格式化的时间戳
         */
        public String getTimestampString() {
            // A new formatter is built per call, so no SimpleDateFormat instance is shared between
            // threads; without an explicit Locale it uses the device's default locale and time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.format(new Date(timestamp));
        }
    }
}
