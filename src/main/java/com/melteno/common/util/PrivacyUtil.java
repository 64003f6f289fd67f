/*
 * Decides from a two-letter country code whether a user is in the European Economic Area.
 */
package com.melteno.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class PrivacyUtil {

    /** The European Economic Area: the EU member states plus Iceland, Liechtenstein and Norway. */
    private static final Set<String> EEA = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private PrivacyUtil() {}

    /** True when the two-letter country code, in any case, is in the EEA. */
    public static boolean isEEAUser(String countryCode) {
        // Upper-casing with Locale.US lets "de" match DE. Null gives false, and so do "GB" and any
        // three-letter code.
        return countryCode != null && EEA.contains(countryCode.toUpperCase(Locale.US));
    }
}
