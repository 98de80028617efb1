/*
 * WebViewClient of the task hall: main-frame navigations that leave the trusted H5 origin go to
 * WSLWebActivity.interceptUntrustedMainFrame; a finished page gets the native config and starts
 * the paint check that hides the loading overlay.
 */
package com.soltavio.wsl.sdk.core

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity

internal class WebViewClientImpl(private val activity: WSLWebActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Sub-frame navigations stay inside the page.
        if (!request.isForMainFrame) return false
        return activity.interceptUntrustedMainFrame(request.url?.toString().orEmpty())
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.pageReady = true
        activity.injectNativeConfig(url)
        activity.startPaintCheck()
    }
}
