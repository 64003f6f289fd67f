/*
 * Reads the app's signing certificates through PackageManager and turns the first one's SHA-1 into
 * text.
 */
package com.melteno.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The app's own signing certificate.
 */
public final class Security {

    private Security() {}

    /**
     * SHA-1 of the app's first signing certificate as colon-separated upper-case hex, or null when
     * the app is unsigned or the package can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getCertificateSHA1() {
        try {
            Context context = AppContext.getContext();
            // Only the first certificate that the package info returns is hashed.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            // A 20-byte digest gives 20 pairs joined by 19 colons, 59 characters in all, and a
            // byte of 0x0A becomes "0A".
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure returns null instead of throwing, from a missing context to an
            // unreadable package or digest.
            return null;
        }
    }
}
