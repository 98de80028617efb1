/*
 * Holds a media user's id, optional profile, code challenge fields and device info for Gson.
 */
package com.soltavio.wsl.sdk.core

import com.google.gson.annotations.SerializedName

/**
 * Only mediaUserId and deviceInfo have fixed snake_case keys.
 */
data class ExchangeBusiness(
    @SerializedName("media_user_id")
    val mediaUserId: String,
    val nickname: String? = null,
    val avatar: String? = null,
    val codeChallenge: String? = null,
    val codeChallengeMethod: String? = null,
    @SerializedName("device_info")
    val deviceInfo: Map<String, Any>? = null,
)
