/*
 * Routes page file-input requests to the activity's fileChooser and swallows console messages.
 */
package com.soltavio.wsl.sdk.core

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity

internal class WslChromeClient(
    private val activity: WSLWebActivity,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = runCatching {
        activity.fileChooser.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }.getOrElse {
        filePathCallback.onReceiveValue(null)
        true
    }

    /**
     * Returning true marks every console message as handled, so WebView does not log it itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true
}
