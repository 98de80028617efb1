/*
 * Holds a refreshed token pair and each token's expiry; every field defaults to empty or zero.
 */
package com.soltavio.wsl.sdk.core

data class TokenRefreshData(
    val token: String? = null,
    val expiresIn: Long = 0,
    val refreshToken: String? = null,
    val refreshExpiresIn: Long = 0
)
