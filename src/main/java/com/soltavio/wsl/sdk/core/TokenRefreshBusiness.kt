/*
 * Holds one non-nullable refresh token string in a data class with value equality.
 */
package com.soltavio.wsl.sdk.core

data class TokenRefreshBusiness(
    val refreshToken: String,
)
