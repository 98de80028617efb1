/*
 * Carries a PKCE auth-code request whose challenge method defaults to S256; SerializedName maps
 * fields to snake_case JSON keys.
 */
package com.soltavio.wsl.sdk.core

import com.google.gson.annotations.SerializedName

data class MediaAuthCodeRequest(
    @SerializedName("code_challenge") val codeChallenge: String,
    @SerializedName("code_challenge_method") val codeChallengeMethod: String = "S256",
    @SerializedName("media_user_id") val mediaUserId: String,
    val nickname: String? = null,
    val avatar: String? = null,
    val common: Map<String, Any?>,
)
