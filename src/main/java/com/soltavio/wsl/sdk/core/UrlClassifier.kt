/*
 * Sorts links met on download pages. An APK link is one whose path ends in .apk; it is the APK to
 * capture unless its file is an app store's own installer. A store's web detail page is a market
 * detail target. Everything else, store pages included, is TARGET_APP_STORE: it loads as usual.
 */
package com.soltavio.wsl.sdk.core

import android.net.Uri
import java.util.Locale

internal object UrlClassifier {
    private val marketHosts = listOf(
        "sj.qq.com", "yyb.qq.com", "myapp.com", "app.mi.com", "appgallery.huawei.com",
        "play.google.com", "app.vivo.com.cn", "app.cdo.oppomobile.com",
    )

    /** File-name parts of app-store installers (e.g. Tencent's MobileAssistant_1.apk). */
    private val storeInstallerMarkers = listOf("mobileassistant", "qqdownloader", "yingyongbao", "appstore", "appmarket")

    fun parseUri(raw: String): Uri? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return runCatching { Uri.parse(trimmed) }.getOrNull()?.takeIf { it.scheme != null }
    }

    fun isApkUrl(url: String): Boolean =
        url.trim().lowercase(Locale.ROOT).substringBefore('#').substringBefore('?').endsWith(".apk")

    /** An http(s) link straight to an APK that a download session can fetch. */
    fun isDownloadApkUrl(url: String): Boolean {
        val scheme = parseUri(url)?.scheme?.lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && classify(url) == DownloadTargetType.TARGET_APK
    }

    fun classify(url: String): DownloadTargetType {
        val uri = parseUri(url) ?: return DownloadTargetType.TARGET_APP_STORE
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        if ((scheme == "http" || scheme == "https") &&
            marketHosts.any { host == it || host.endsWith(".$it") } && path.contains("detail")
        ) {
            return DownloadTargetType.TARGET_MARKET_DETAIL
        }
        if (!isApkUrl(url)) return DownloadTargetType.TARGET_APP_STORE
        val fileName = path.substringAfterLast('/')
        if (storeInstallerMarkers.any { fileName.contains(it) }) return DownloadTargetType.TARGET_APP_STORE
        return DownloadTargetType.TARGET_APK
    }
}
