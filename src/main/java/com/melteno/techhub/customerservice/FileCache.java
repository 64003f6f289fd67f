/*
 * Reads and writes whole UTF-8 text files by name in the app's private files directory. Failures
 * are logged and never thrown, so callers learn of a failed load only through a null result.
 */
package com.melteno.techhub.customerservice;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small text files in the app's files directory.
 */
public final class FileCache {
    private FileCache() {
    }

    public static void save(Context context, String name, String text) {
        try {
            // Replaces any existing file of this name; a failed write leaves the caller no sign of
            // it.
            Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CSLogger.e("Failed to save " + name, e);
        }
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String load(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // A missing file returns null without logging, unlike a read failure.
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CSLogger.e("Failed to load " + name, e);
            return null;
        }
    }
}
