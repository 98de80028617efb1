/*
 * Produces the user agent string for WebViews and caches it for the life of the process. The
 * platform default is used when it contains AppleWebKit. Otherwise a WebView-style string is built
 * from device build fields and the installed WebView package version.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * 生成 WebView 的 UA，一经生成就缓存。
 */
internal object UserAgentProvider {
    @Volatile
    private var cachedUserAgent: String? = null

    fun getUserAgent(context: Context): String {
        // Once a value is cached, later calls return it no matter which context they pass.
        cachedUserAgent?.let { return it }

        // 使用 application context 获取默认 UA
        val ctx = context.applicationContext
        // A failing lookup yields an empty string, which falls through to the built string.
        var ua = runCatching { WebSettings.getDefaultUserAgent(ctx) }.getOrNull()?.trim().orEmpty()
        if (!ua.contains("AppleWebKit")) {
            // Carriage returns, line feeds and NUL are stripped so the value stays one header
            // line; blank results get a placeholder.
            val model = (Build.MODEL ?: "")
                .replace(Regex("[\\r\\n\\u0000]"), "")
                .ifBlank { "Android" }
            val release = (Build.VERSION.RELEASE ?: "")
                .replace(Regex("[\\r\\n\\u0000]"), "")
                .ifBlank { "unknown" }
            val buildId = (Build.ID ?: "")
                .replace(Regex("[\\r\\n\\u0000]"), "")
                .ifBlank { (Build.DISPLAY ?: "").replace(Regex("[\\r\\n\\u0000]"), "") }
            // The WebView package version is cut at the first hyphen or underscore, so
            // 120.0.1-beta becomes 120.0.1. A fixed version is used when none is available.
            val chromeVersion = runCatching { WebView.getCurrentWebViewPackage()?.versionName }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.substringBefore('-')
                ?.substringBefore('_')
                ?: "116.0.0.0"
            ua = "Mozilla/5.0 (Linux; Android $release; $model Build/$buildId; wv) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/$chromeVersion Mobile Safari/537.36"
            if (!ua.contains("AppleWebKit")) {
                ua = "Mozilla/5.0 (Linux; Android 12; Android Build/unknown; wv) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/116.0.0.0 Mobile Safari/537.36"
            }
        }

        cachedUserAgent = ua
        return ua
    }
}
