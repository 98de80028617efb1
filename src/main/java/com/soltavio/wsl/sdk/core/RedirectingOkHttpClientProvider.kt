/*
 * Builds a new client on every call, with a 15 s connect and 20 s read timeout. It follows all
 * redirects.
 */
package com.soltavio.wsl.sdk.core

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object RedirectingOkHttpClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
}
