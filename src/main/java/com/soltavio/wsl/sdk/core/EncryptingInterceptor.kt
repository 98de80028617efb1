/*
 * Encrypts every request body with AES/CBC/PKCS5Padding under the key pair from
 * EncodedData.lazyValue, sends it base64-encoded as text and marks it with the HEADER header so
 * the backend knows to decrypt it with the same pair.
 */
package com.soltavio.wsl.sdk.core

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

internal class EncryptingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body ?: return chain.proceed(request)
        val plain = Buffer().also { body.writeTo(it) }.readByteArray()
        val sealed = Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP)
        return chain.proceed(
            request.newBuilder()
                .header(HEADER, "aes-cbc")
                .method(request.method, sealed.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()
        )
    }

    companion object {
        const val HEADER = "X-WSL-Encrypt"

        fun cipher(mode: Int): Cipher {
            val pair = EncodedData.lazyValue.value as AesKey
            return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(mode, SecretKeySpec(pair.key, "AES"), IvParameterSpec(pair.iv))
            }
        }
    }
}
