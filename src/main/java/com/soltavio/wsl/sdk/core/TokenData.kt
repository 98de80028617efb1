package com.soltavio.wsl.sdk.core

import com.google.gson.annotations.SerializedName

/** Token 数据 */
data class TokenData(
    val userId: Long = 0,
    @SerializedName("mediaUserId") val mediaUserId: String? = null,
    val deviceId: Long = 0,
    val authMode: String? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long = 0,
    val refreshExpiresIn: Long = 0,
    val authCode: String? = null,
    val authCodeExpiresIn: Int = 0,
)
