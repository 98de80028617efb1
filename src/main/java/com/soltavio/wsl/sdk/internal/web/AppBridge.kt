/*
 * Exposes two JavaScript entry points that forward page messages to WSLWebActivity on the UI
 * thread. The synchronous one first asks the host for a ready reply and hands it straight back to
 * the page.
 */
package com.soltavio.wsl.sdk.internal.web

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 供 JS 调用的原生接口（仅 @JavascriptInterface 方法可被 JS 调用）。
 *
 * - **postMessage**（异步）：在 UI 线程交给 WSLWebActivity.handleBridgeMessage 处理。
 * - **call**（同步）：先 peekSyncBridgeReply，有同步回复则直接返回；
 *   否则在 UI 线程交给 handleNativeBridgeCall 处理，并返回 null。
 */
class AppBridge(private val host: WSLWebActivity) {
    @JavascriptInterface
    fun postMessage(json: String?) {
        host.runOnUiThread { host.handleBridgeMessage(json) }
    }

    @JavascriptInterface
    fun call(method: String?, json: String?): String? {
        val payload = json.orEmpty()
        val obj = runCatching { JSONObject(payload) }.getOrNull() ?: JSONObject()
        // When the method argument is blank, the name is taken from the JSON body's method field.
        val resolvedMethod = method.orEmpty().ifBlank { obj.optString("method") }
        host.peekSyncBridgeReply(resolvedMethod)?.let { return it }
        host.runOnUiThread { host.handleNativeBridgeCall(method.orEmpty(), payload) }
        return null
    }
}
