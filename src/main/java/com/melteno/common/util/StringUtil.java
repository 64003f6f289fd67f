/*
 * Formats text with String.format under Locale.US, so "%.2f" of 1.5 gives "1.50", never "1,50".
 */
package com.melteno.common.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {}

    /** Formats with a fixed locale, so numbers look the same on every device. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
