/*
 * Adds what lets the backend know the caller to every SDK request: the app key from the config
 * (read nowhere else), the SDK version and the user agent.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.WSLTaskSDK
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("X-WSL-App-Key", SdkContext.requireConfig().appKey)
            .header("X-WSL-Sdk-Version", WSLTaskSDK.getVersion())
        SdkContext.application?.let { builder.header("User-Agent", UserAgentProvider.getUserAgent(it)) }
        return chain.proceed(builder.build())
    }
}
