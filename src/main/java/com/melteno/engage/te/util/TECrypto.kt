/*
 * Computes the signature from the UTF-8 bytes of both key and text, then hex-encodes it. If the
 * algorithm is missing or the key is rejected, the exception goes to the caller.
 */
package com.melteno.engage.te.util

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signature of the TE config protocol: HMAC-SHA256 of the text under the app key, as lower-case
 * hex. The client signs each request with it and checks the server's `tsn` with it.
 */
object TECrypto {
    private const val ALGORITHM = "HmacSHA256"

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun signature(data: String, key: String): String {
        // A new Mac is made on each call, so no state is kept between signatures.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGORITHM))
        // Each byte prints as two hex digits, a negative byte as its unsigned value, so the
        // 32-byte SHA-256 result always gives 64 characters.
        return mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
