/*
 * Builds a new OkHttp client on every call, with 30-second connect and 120-second read timeouts;
 * redirects are returned to the caller instead of followed.
 */
package com.soltavio.wsl.sdk.core

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object OkHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30_000, TimeUnit.MILLISECONDS)
            .readTimeout(120_000, TimeUnit.MILLISECONDS)
            .followRedirects(false)       // 禁止 OkHttp 自动跟随重定向
            .followSslRedirects(false)
            .build()
}
