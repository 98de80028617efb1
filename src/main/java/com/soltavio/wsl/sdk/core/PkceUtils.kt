/*
 * Builds a fresh S256 verifier/challenge pair on each call. The 32 random bytes become a
 * 43-character URL-safe, unpadded verifier, and the challenge is that verifier's SHA-256 digest
 * encoded the same way.
 */
package com.soltavio.wsl.sdk.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

internal object PkceUtils {
    private val random = SecureRandom()

    fun generatePkce(): PkcePair {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        return PkcePair(verifier = verifier, challenge = challenge, method = "S256")
    }
}
