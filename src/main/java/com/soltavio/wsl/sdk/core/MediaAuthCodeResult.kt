/*
 * Holds an auth code and its expiry, which default to null and zero when absent.
 */
package com.soltavio.wsl.sdk.core

data class MediaAuthCodeResult(
    val authCode: String? = null,
    val authCodeExpiresIn: Int = 0,
)
