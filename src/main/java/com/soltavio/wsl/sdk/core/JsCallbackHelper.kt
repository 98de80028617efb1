/*
 * Sends a result back to page JavaScript by calling a global function, named by the callback
 * string, with a {code, message, data} object.
 */
package com.soltavio.wsl.sdk.core

import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

internal object JsCallbackHelper {
    fun invokeJsCallback(webView: WebView, callback: String, code: Int, message: String, data: Any?) {
        // A blank name means no callback was requested, so no script runs.
        if (callback.isBlank()) return
        val json = JSONObject().put("code", code).put("message", message)
        // JSON-native values are embedded as they are, null becomes JSON null, and any other
        // object is sent as its toString() text.
        when (data) {
            null -> json.put("data", JSONObject.NULL)
            is JSONObject, is JSONArray, is Boolean, is Number, is String -> json.put("data", data)
            else -> json.put("data", data.toString())
        }
        // Quoting makes the name a JS string literal used only as a window key, e.g. cb becomes
        // window["cb"].
        val escapedCallback = JSONObject.quote(callback)
        // A missing or throwing callback is caught inside the page.
        val script = "try{window[$escapedCallback]($json)}catch(e){}"
        webView.evaluateJavascript(script, null)
    }
}

internal fun WebView.invokeJsCallback(callback: String, code: Int, message: String, data: Any?) =
    JsCallbackHelper.invokeJsCallback(this, callback, code, message, data)
