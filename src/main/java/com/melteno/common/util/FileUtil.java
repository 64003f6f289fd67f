/*
 * Reads an app asset as a UTF-8 string. It can block, or run on a background thread and deliver
 * the result on the main thread.
 */
package com.melteno.common.util;

import android.content.Context;

import com.melteno.common.AppContext;
import com.melteno.common.callback.Callback1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {

    private FileUtil() {}

    /** The asset's text as UTF-8, or null when it is missing or can't be read. */
    public static String readAssetFileData(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1. Decoding only after the loop keeps
            // multi-byte characters that span two chunks intact.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the asset on a background thread and hands the text (or null) to the main thread. */
    public static void readAssetFileDataAsync(Context context, String fileName, Callback1<String> callback) {
        // The callback is called even when the read fails, with null, so callers must check for
        // it.
        AppContext.async(() -> {
            String data = readAssetFileData(context, fileName);
            AppContext.run(() -> callback.call(data));
        });
    }
}
