/*
 * Hosts a full-screen WebView that loads a download page, watches its navigations and downloads
 * for an APK link, and returns the first one found to the caller as an activity result.
 * Navigations reach handleNavigation and download events reach the download listener. Both go
 * through tryInterceptApk, which unwraps report links, classifies the URL and applies MIME
 * heuristics. reportCapturedApk sets the result, shows a toast and finishes, and the reported flag
 * makes this happen at most once. Non-web schemes never load in the WebView; they are opened
 * externally or dropped.
 */
package com.soltavio.wsl.sdk.internal.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.soltavio.wsl.sdk.core.DownloadTargetType
import com.soltavio.wsl.sdk.core.DownloadWebViewClient
import com.soltavio.wsl.sdk.core.SilentChromeClient
import com.soltavio.wsl.sdk.core.UrlClassifier
import com.soltavio.wsl.sdk.core.WebViewConfigurator
import com.soltavio.wsl.sdk.core.WslLog
import java.net.URLDecoder
import java.util.Locale

class WSLDownloadWebActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    /**
     * Set by the first reportCapturedApk call. After that, tryInterceptApk returns false at once,
     * so later navigations or downloads while finishing produce no second result.
     */
    private var reported: Boolean = false

    /** 页面是否已加载完成 */
    @JvmField
    var pageLoadFinished: Boolean = false

    private fun applyFullscreenWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    /**
     * A true result means the URL was consumed here, either as a captured APK or a routed non-web
     * scheme, and must not load in the WebView; false lets loading continue. Navigation calls pass
     * no MIME type, so only URL-based checks apply.
     */
    fun handleNavigation(rawUrl: String): Boolean {
        if (rawUrl.isBlank()) return false
        if (tryInterceptApk(rawUrl, false)) return true
        // 非 http(s)/about: 的 scheme 不在 WebView 内加载，交给外部处理
        val lower = rawUrl.trim().lowercase()
        val isNormal = lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("about:")
        if (!isNormal) {
            WslLog.logDebug("WSL-Download", "swallow non-http nav: $rawUrl")
            handleNonHttpUrl(rawUrl.trim())
            return true
        }
        return false
    }

    /**
     * market: links open through ACTION_VIEW, intent: URIs are parsed and started, and every other
     * scheme is silently dropped; failures are only logged.
     */
    private fun handleNonHttpUrl(url: String) {
        val lower = url.lowercase()
        when {
            lower.startsWith("market:") -> openExternalQuietly(url)
            lower.startsWith("intent:") -> runCatching {
                val parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                // 网页给出的 intent 只允许打开可浏览的目标，不允许指定组件
                parsed.addCategory(Intent.CATEGORY_BROWSABLE)
                parsed.component = null
                parsed.selector = null
                startActivity(parsed)
            }.onFailure { WslLog.logDebug("WSL-Download", "intent:// open failed: $url") }
            // 其余 scheme：swallow
        }
    }

    /**
     * Used only as the download listener's fallback. Unlike tryInterceptApk, a plain
     * application/octet-stream MIME type counts as an APK on its own. For example, a URL ending in
     * App.APK?x=1#top is lowercased and stripped of query and fragment, leaving app.apk, which
     * matches.
     */
    private fun isApkDownload(url: String, contentDisposition: String?, mimeType: String?): Boolean {
        if (UrlClassifier.classify(url) == DownloadTargetType.TARGET_APK) return true
        val mime = (mimeType.orEmpty()).lowercase(Locale.ROOT)
        if (mime.contains("vnd.android.package-archive") || mime.contains("application/octet-stream")) return true
        val disposition = (contentDisposition.orEmpty()).lowercase(Locale.ROOT)
        if (disposition.contains(".apk")) return true
        val normalizedUrl = url.trim().lowercase(Locale.ROOT)
        return normalizedUrl.substringBefore('?').substringBefore('#').endsWith(".apk")
    }

    private fun openExternalQuietly(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { if (it !is ActivityNotFoundException) WslLog.logDebug("WSL-Download", "open external failed: $url") }
    }

    private fun reportCapturedApk(apkUrl: String) {
        if (reported) return
        reported = true
        WslLog.logDebug("WSL-Download", "intercept apk -> return to detail: $apkUrl")
        // The caller reads the captured link from EXTRA_DETECTED_URL when the result is RESULT_OK.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_DETECTED_URL, apkUrl))
        Toast.makeText(this, "已获取下载地址", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun tryInterceptApk(rawUrl: String, fromDownloadListener: Boolean, mimeType: String? = null): Boolean {
        if (rawUrl.isBlank() || reported) return false
        val uri = UrlClassifier.parseUri(rawUrl)

        // report 链接解包：从查询参数中取出真实下载地址
        if (uri != null) {
            val path = uri.path.orEmpty().lowercase(Locale.ROOT)
            val host = uri.host.orEmpty().lowercase(Locale.ROOT)
            val isReport = path.endsWith("/report") || path.contains("/o/report")
            val isMarketHost = host.contains("yyb.qq.com") || host.contains("myapp.com")
            if ((isReport || isMarketHost) && (isReport || path.contains("report"))) {
                // Keys are tried in this order, so downloadUrl wins over url when both are
                // present. Within one key the first matching parameter is used, and a value that
                // fails to decode is kept raw.
                val candidateKeys = listOf("downloadUrl", "download_url", "apkUrl", "apk_url", "url")
                var unwrapped: String? = null
                for (key in candidateKeys) {
                    val value = rawUrl.trim().substringAfter('?', "").substringBefore('#')
                        .split('&')
                        .mapNotNull { param ->
                            val idx = param.indexOf('=')
                            if (idx <= 0) return@mapNotNull null
                            val name = param.substring(0, idx)
                            if (!name.equals(key, ignoreCase = true)) return@mapNotNull null
                            val raw = param.substring(idx + 1)
                            runCatching { URLDecoder.decode(raw, Charsets.UTF_8.name()) }.getOrElse { raw }
                        }
                        .firstOrNull()
                        ?.trim()
                        .orEmpty()
                    if ((value.startsWith("http://") || value.startsWith("https://")) && UrlClassifier.isApkUrl(value)) {
                        unwrapped = value
                        break
                    }
                }
                // An unwrapped link decides the outcome alone: an app-store target returns false
                // so the page loads normally, and a market detail page shows a toast and is
                // consumed.
                if (unwrapped != null) {
                    return when (UrlClassifier.classify(unwrapped)) {
                        DownloadTargetType.TARGET_APP_STORE -> false
                        DownloadTargetType.TARGET_APK -> { reportCapturedApk(unwrapped); true }
                        DownloadTargetType.TARGET_MARKET_DETAIL -> { Toast.makeText(this, "请选择「普通下载」", Toast.LENGTH_SHORT).show(); true }
                    }
                }
            }
        }

        // 按 MIME 类型启发式判断是否为 APK
        val mime = (mimeType.orEmpty()).lowercase(Locale.ROOT)
        val isApkMime = mime.contains("android.package") ||
            mime == "application/vnd.android.package-archive" ||
            (mime.contains("octet-stream") && rawUrl.lowercase(Locale.ROOT).contains(".apk"))
        // Classification of the raw URL applies to both callers. The MIME and download-URL
        // heuristics below apply only when called from the download listener.
        when (UrlClassifier.classify(rawUrl)) {
            DownloadTargetType.TARGET_APK -> { reportCapturedApk(rawUrl); return true }
            DownloadTargetType.TARGET_MARKET_DETAIL -> { Toast.makeText(this, "请选择「普通下载」", Toast.LENGTH_SHORT).show(); return true }
            DownloadTargetType.TARGET_APP_STORE -> { /* 继续启发式 */ }
        }
        if (fromDownloadListener && (isApkMime || UrlClassifier.isDownloadApkUrl(rawUrl))) {
            reportCapturedApk(rawUrl); return true
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyFullscreenWindow()

        // 全屏 WebView 承载下载页；reportCapturedApk 拦下 APK 后即 finish
        webView = WebView(this)
        webView.setBackgroundColor(Color.WHITE)
        WebViewConfigurator.configure(webView)
        webView.settings.builtInZoomControls = false

        val container = FrameLayout(this)
        container.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(container)
        // While the keyboard is shown, the IME bottom inset replaces the navigation bar inset,
        // keeping page inputs above it; insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bottomInset = if (imeInsets.bottom > 0) imeInsets.bottom else navInsets.bottom
            view.setPadding(0, 0, 0, bottomInset)
            insets
        }

        webView.webChromeClient = SilentChromeClient()
        webView.webViewClient = DownloadWebViewClient(this)
        // tryInterceptApk runs first so report unwrapping and market-detail handling apply. If it
        // declines, isApkDownload and isDownloadApkUrl decide whether the raw URL is still
        // reported.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            if (tryInterceptApk(url, fromDownloadListener = true, mimeType = mimeType)) return@setDownloadListener
            if (isApkDownload(url, contentDisposition, mimeType) || UrlClassifier.isDownloadApkUrl(url)) reportCapturedApk(url)
        }

        val target = intent.getStringExtra(EXTRA_URL).orEmpty()
        // With no target URL the activity finishes without setting a result, so the caller sees
        // the default RESULT_CANCELED.
        if (target.isBlank()) {
            finish(); return
        }
        webView.loadUrl(target)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL: String = "extra_url"
        const val EXTRA_TASK_ID: String = "extra_task_id"
        const val EXTRA_RECORD_ID: String = "extra_record_id"
        const val EXTRA_PACKAGE_NAME: String = "extra_package_name"

        /** 拦下的 APK 直链通过此 extra 作为结果返回 */
        const val EXTRA_DETECTED_URL: String = "extra_detected_url"
    }
}
