/*
 * Builds the exchange request from the open request's media user fields, sends it and returns the
 * exchange data. A missing media user id is sent as an empty string.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.WSLOpenRequest

/**
 * 用 WSLOpenRequest 中的媒体用户信息调用 authExchange。
 */
internal class AuthExchangeLambda(
    private val request: WSLOpenRequest,
) {
    suspend operator fun invoke(): BaseBean<TokenData> {
        val business = ExchangeBusiness(
            mediaUserId = request.mediaUserId ?: "",
            nickname = request.nickname,
            avatar = request.avatar
        )
        return ApiClient.apiService.authExchange(business)
    }
}
