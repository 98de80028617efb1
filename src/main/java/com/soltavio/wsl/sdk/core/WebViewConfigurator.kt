/*
 * Applies the settings every SDK WebView needs: JavaScript, DOM storage and the SDK user agent.
 */
package com.soltavio.wsl.sdk.core

import android.annotation.SuppressLint
import android.webkit.WebView

internal object WebViewConfigurator {
    @SuppressLint("SetJavaScriptEnabled")
    fun configure(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = UserAgentProvider.getUserAgent(webView.context)
        }
    }
}
