/*
 * Connects a WebView to WSLDownloadWebActivity. Navigations go to handleNavigation, and its
 * boolean decides whether the WebView skips the URL. Loaded resources go to tryInterceptApk.
 */
package com.soltavio.wsl.sdk.core

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.soltavio.wsl.sdk.internal.web.WSLDownloadWebActivity

internal class DownloadWebViewClient(private val activity: WSLDownloadWebActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        activity.handleNavigation(request.url?.toString().orEmpty())

    /**
     * This string overload is routed the same way as the request-based one, so both WebView API
     * paths behave alike.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        activity.handleNavigation(url)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The flag is cleared on each page start, so resources of a new page are not intercepted
        // until that page finishes.
        activity.pageLoadFinished = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // 标记页面加载完成，此后才允许LoadResource拦截
        activity.pageLoadFinished = true
    }

    override fun onLoadResource(view: WebView, url: String?) {
        super.onLoadResource(view, url)
        // 仅页面加载完成后，才执行资源拦截
        if (!activity.pageLoadFinished || activity.isFinishing || activity.isDestroyed) return
        activity.tryInterceptApk(url.orEmpty(), false)
    }
}
