/*
 * Static helpers for AES-128 CBC with PKCS5 padding, repeating-key XOR, hex parsing and Base64
 * decoding. Every method logs a failure and returns an empty array instead of throwing, so callers
 * must treat an empty result as failure. The overloads without key arguments get the key and IV
 * from Security and hand off to the three-argument forms.
 */
package com.melteno.googlead.common.utils

import android.util.Base64
import android.util.Log
import com.melteno.common.ndk.Security
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DGAdCryptUtils {

    /**
     * AES-128 CBC 加密
     */
    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        // If any argument is null, an empty array comes back and the cipher is never used.
        if (data == null || key == null || iv == null) return ByteArray(0)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes. Otherwise init throws, and
            // the catch turns that into an empty array.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Encryption failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }

    /**
     * AES-128 CBC 加密
     */
    @JvmStatic
    fun aes128CBCEncrypt(data: ByteArray?): ByteArray {
        // Kotlin's toByteArray encodes as UTF-8, so the key and IV lengths are the UTF-8 byte
        // counts of the returned strings.
        val key = Security.getAES128CBCKey().toByteArray()
        val iv = Security.getAES128CBCIv().toByteArray()
        return aes128CBCEncrypt(data, key, iv)
    }

    /**
     * AES-128 CBC 解密
     */
    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?, key: ByteArray?, iv: ByteArray?): ByteArray {
        if (data == null || key == null || iv == null) return ByteArray(0)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            // A wrong key or corrupted input usually fails the padding check here, which also ends
            // as an empty array.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.e("DGAdCryptUtils", "Decryption failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }

    /**
     * AES-128 CBC 解密
     */
    @JvmStatic
    fun aes128CBCDecrypt(data: ByteArray?): ByteArray {
        val key = Security.getAES128CBCKey().toByteArray()
        val iv = Security.getAES128CBCIv().toByteArray()
        return aes128CBCDecrypt(data, key, iv)
    }

    /**
     * 异或解密
     */
    @JvmStatic
    fun xordata(data: ByteArray, key: String): ByteArray {
        // Empty data or an empty key returns the same array instance, not a copy.
        if (data.isEmpty() || key.isEmpty()) return data
        val keyBytes = key.toByteArray()
        val size = data.size
        val keySize = keyBytes.size
        val result = data.copyOf()
        for (i in 0 until size) {
            // The key repeats: with a 2-byte key, data index 4 uses key[0]. XOR-ing again with the
            // same key restores the input.
            result[i] = (result[i].toInt() xor keyBytes[i % keySize].toInt()).toByte()
        }
        return result
    }

    /**
     * 十六进制转数组
     */
    @JvmStatic
    fun hexStringToData(hex: String): ByteArray {
        val result = mutableListOf<Byte>()
        var str = hex
        while (str.isNotEmpty()) {
            // Reads two digits at a time. An odd trailing digit stands alone, so "abc" gives 0xAB
            // and then 0x0C.
            val byteStr = if (str.length >= 2) str.substring(0, 2) else str
            str = if (str.length >= 2) str.substring(2) else ""
            try {
                // toByte keeps only the low 8 bits, so "ff" parses as 255 and is stored as -1.
                val byteValue = byteStr.toLong(16).toByte()
                result.add(byteValue)
            } catch (e: NumberFormatException) {
                Log.e("DGAdCryptUtils", "Invalid hex string: $byteStr")
                // One bad pair throws away everything parsed so far.
                return ByteArray(0)
            }
        }
        return result.toByteArray()
    }

    /**
     * base64转数组
     */
    @JvmStatic
    fun base64ToData(base64Str: String): ByteArray {
        return try {
            Base64.decode(base64Str, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.e("DGAdCryptUtils", "Base64 decoding failed: ${e.localizedMessage}")
            ByteArray(0)
        }
    }
}
