/*
 * What a link on a download page leads to: the APK itself, an app-store page or installer (left
 * to load), or a market detail page (the user is asked to pick the plain download).
 */
package com.soltavio.wsl.sdk.core

internal enum class DownloadTargetType {
    TARGET_APK,
    TARGET_APP_STORE,
    TARGET_MARKET_DETAIL,
}
