/*
 * The task backend's SDK endpoints. Bodies go out through EnvelopeConverterFactory as
 * {"common","business"} envelopes; replies are {code,msg,data} read into BaseBean.
 */
package com.soltavio.wsl.sdk.core

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface SdkApi {
    @POST("v1/sdk/auth/meta")
    suspend fun authMeta(@Body body: RequestWrapper): BaseBean<AuthMetaData>

    @POST("v1/sdk/auth/exchange")
    suspend fun authExchange(@Body body: ExchangeBusiness): BaseBean<TokenData>

    @POST("v1/sdk/auth/redeem")
    suspend fun authRedeem(@Body body: RedeemBusiness): BaseBean<TokenData>

    @POST("v1/sdk/app/bootstrap")
    suspend fun appBootstrap(@Header("Authorization") authorization: String, @Body body: RequestWrapper): BaseBean<AppBootstrapData>
}
