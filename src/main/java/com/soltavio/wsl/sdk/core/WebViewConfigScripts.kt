/*
 * Turns a session and window insets into a self-running JavaScript snippet and runs it in a
 * WebView. injectConfig passes the WebView's application context to buildConfigScript.
 * buildConfigScript gathers session, inset, theme and device values into one JSON environment
 * object. It then embeds that object, along with the escaped tokens and API base, in a script that
 * sets window globals, installs a bridge forwarder, applies CSS variables and signals readiness.
 * escapeJs keeps string values from breaking out of their single-quoted literals.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.webkit.WebView
import com.soltavio.wsl.sdk.WSLTaskSDK
import com.soltavio.wsl.sdk.WSLTitleBarMode
import org.json.JSONObject

/**
 * 构建并注入 WebView 配置脚本。
 */
internal object WebViewConfigScripts {

    fun injectConfig(
        webView: WebView,
        session: WSLSession,
        navigationBarHeightPx: Int,
        statusBarHeightPx: Int,
        density: Float
    ) {
        val script = buildConfigScript(
            session = session,
            navigationBarHeightPx = navigationBarHeightPx,
            statusBarHeightPx = statusBarHeightPx,
            density = density,
            context = webView.context.applicationContext
        )
        // The result callback is null, so nothing reads the script's return value; as with any
        // WebView call, this runs on the WebView's thread.
        webView.evaluateJavascript(script, null)
    }

    fun buildConfigScript(
        session: WSLSession,
        navigationBarHeightPx: Int,
        statusBarHeightPx: Int,
        density: Float,
        context: Context? = null
    ): String {
        // Negative insets are clamped to zero before conversion, so -5 becomes 0.
        val navPx = navigationBarHeightPx.coerceAtLeast(0)
        val statusPx = statusBarHeightPx.coerceAtLeast(0)
        // Pixels are converted to dp by dividing by density; for example, 126 px at density 3.0
        // gives 42.0. A zero or negative density leaves the pixel value unchanged.
        val navDp = if (density > 0f) navPx.toDouble() / density.toDouble() else navPx.toDouble()
        val statusDp = if (density > 0f) statusPx.toDouble() / density.toDouble() else statusPx.toDouble()
        // The page hides its own title only when the title bar mode is H5.
        val hideTitle = session.chrome.titleBarMode == WSLTitleBarMode.H5
        val extraJson = JSONObject()
        // Session extras are copied into a nested object under the extra key.
        session.extra.forEach { (key, value) ->
            extraJson.put(key, value)
        }
        val env = JSONObject()
            // Android 端固定为 1。
            .put("osType", 1)
            .put("deviceUuid", session.deviceUuid)
            .put("hostAppVersion", session.hostAppVersion)
            .put("itemId", session.itemId)
            .put("taskId", session.taskId)
            .put("scene", session.scene.name.lowercase())
            .put("oaid", session.oaid ?: "")
            .put("imei", session.imei ?: "")
            .put("deviceIdentification", session.deviceIdentification ?: "")
            .put("device_identification", session.deviceIdentification ?: "")
            .put("sdkVersion", WSLTaskSDK.getVersion())
            .put("mediaId", session.mediaId ?: "")
            .put("showWallet", session.showWallet)
            .put("extra", extraJson)
            .put("safeAreaInsetBottom", navDp)
            .put("navigationBarHeight", navDp)
            .put("navigationBarHeightPx", navPx)
            .put("statusBarHeight", statusDp)
            .put("statusBarHeightPx", statusPx)
            .put("titleBarMode", session.chrome.titleBarMode.name)
            .put("hideTitle", hideTitle)
            .put("displayName", session.displayName ?: "")
            .put("brand", JSONObject().put("displayName", session.displayName ?: "").put("logoUrl", session.logoUrl ?: ""))
            .put(
                "theme",
                JSONObject()
                    .put("gradientStart", session.chrome.gradientStart)
                    .put("gradientMid", session.chrome.gradientMid)
                    .put("gradientEnd", session.chrome.gradientEnd)
                    .put("statusBarColor", session.chrome.statusBarColor ?: session.chrome.gradientStart)
                    .put("lightStatusBar", session.chrome.lightStatusBar)
                    .put("themeColor", session.chrome.gradientMid)
            )
        // Device fields come from the given context, or else from the SDK's stored application. If
        // neither exists, the environment carries only session values.
        val appCtx = context?.applicationContext ?: SdkContext.application
        if (appCtx != null) {
            // Any exception while building the device payload is swallowed, and the device fields
            // are then left out.
            val deviceJson = runCatching {
                DeviceInfo.toJsonPayload(appCtx, SdkContext.cachedMediaUserId ?: "", session.hostAppVersion)
            }.getOrNull()
            if (deviceJson != null) {
                val keys = deviceJson.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Device keys never overwrite a key the session already set, so the session
                    // value wins on a clash.
                    if (!env.has(k)) {
                        env.put(k, deviceJson.get(k))
                    }
                }
                // 顶层字段别名
                env.put("deviceManufacturer", deviceJson.optString("device_manufacturer"))
                // These camelCase aliases are written unconditionally; optString yields an empty
                // string when the snake_case source key is absent.
                env.put("deviceBrand", deviceJson.optString("device_brand"))
                env.put("deviceModel", deviceJson.optString("device_model"))
                env.put("deviceName", deviceJson.optString("device_name"))
                env.put("osVersion", deviceJson.optString("os_version"))
                // mac and wifi name are copied only when present, so a missing value stays absent
                // rather than becoming empty.
                if (deviceJson.has("mac")) {
                    env.put("mac", deviceJson.optString("mac"))
                }
                if (deviceJson.has("wifi_name")) {
                    env.put("wifi_name", deviceJson.optString("wifi_name"))
                    env.put("wifiName", deviceJson.optString("wifi_name"))
                }
            }
        }
        // The JSON is embedded as a raw object literal rather than a quoted string, so it is not
        // passed through escapeJs.
        val envJson = env.toString()

        // Globals and NativeBridge are set before the ready callback and the event fire. CSS
        // variables are set only for positive insets and non-empty colors, and the brand color
        // prefers the mid gradient, then themeColor, then start. Each optional step sits in its
        // own try block, so a missing element or a throwing callback does not stop the event
        // dispatch.
        return """
            (function(){
              window.__TOKEN__='${escapeJs(session.accessToken)}';
              window.__REFRESH_TOKEN__='${escapeJs(session.refreshToken)}';
              window.__API_BASE__='${escapeJs(session.apiBase)}';
              window.__ENV__=${envJson};
              window.__NATIVE_CONFIG_READY__=true;
              // 始终用 JS 门面转发，勿把 JavascriptInterface 对象直接暴露给 H5。
              // 小米等 WebView：缓存 Java 对象再调 call 会报 non-injected object。
              window.NativeBridge = {
                call: function(method, payload) {
                  if (window.appBridge && window.appBridge.call) {
                    return window.appBridge.call(method, payload);
                  }
                  throw new Error('native_bridge_missing');
                }
              };
              try {
                var root = document.documentElement;
                if (root) {
                  var sab = Number(window.__ENV__.safeAreaInsetBottom);
                  if (sab > 0) {
                    root.style.setProperty('--app-sab', sab + 'px');
                  }
                  var sat = Number(window.__ENV__.statusBarHeight);
                  if (sat > 0) {
                    root.style.setProperty('--app-sat', sat + 'px');
                  }
                  var theme = window.__ENV__.theme || {};
                  var start = String(theme.gradientStart || '').trim();
                  var mid = String(theme.gradientMid || '').trim();
                  var end = String(theme.gradientEnd || '').trim();
                  var brand = String(mid || theme.themeColor || start).trim();
                  if (start) root.style.setProperty('--app-theme-gradient-start', start);
                  if (mid) root.style.setProperty('--app-theme-gradient-mid', mid);
                  if (end) root.style.setProperty('--app-theme-gradient-end', end);
                  if (brand) {
                    root.style.setProperty('--wsl-brand', brand);
                    root.style.setProperty('--van-primary-color', brand);
                  }
                }
              } catch (e) {}
              if (typeof window.__onNativeConfigReady__ === 'function') {
                try { window.__onNativeConfigReady__(); } catch (e) {}
              }
              try {
                window.dispatchEvent(new Event('wsl-native-config-ready'));
              } catch (e) {}
            })();
        """.trimIndent()
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and newlines are not
     * doubled again; for example, it's becomes it\'s. Carriage returns are dropped.
     */
    fun escapeJs(s: String): String = s
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "")
}
