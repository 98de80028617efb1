package com.soltavio.wsl.sdk.core

/**
 * PKCE：用 auth code 与 code_verifier 调用 authRedeem 接口。
 */
internal suspend fun authRedeem(
    redeemCode: String,
    request: PkcePair,
) = ApiClient.apiService.authRedeem(
    RedeemBusiness(authCode = redeemCode, codeVerifier = request.verifier)
)
