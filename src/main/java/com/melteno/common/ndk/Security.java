/*
 * Declares native methods that decrypt a string and return the AES-128-CBC key and IV as strings.
 */
package com.melteno.common.ndk;

public class Security {
    public static native String decrypt(String enString);

    public static native String getAES128CBCKey();
    public static native String getAES128CBCIv();
}
