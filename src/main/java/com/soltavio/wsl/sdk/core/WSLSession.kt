/*
 * Immutable bundle of what a web session needs: tokens, entry URL, API base, device identifiers,
 * item and task ids, scene, display options and extra values. SessionLauncher passes it to
 * WSLWebActivity.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.WSLChromeTheme
import com.soltavio.wsl.sdk.WSLScene

internal data class WSLSession(
    val accessToken: String,
    val refreshToken: String,
    val h5EntryUrl: String,
    val apiBase: String,
    val deviceUuid: String,
    val hostAppVersion: String,
    val itemId: Long,
    val taskId: Long,
    val scene: WSLScene,
    val extra: Map<String, Any?>,
    val oaid: String?,
    val imei: String?,
    val deviceIdentification: String?,
    val skipWaitNative: Boolean,
    val chrome: WSLChromeTheme,
    val mediaId: String?,
    val showWallet: Boolean,
    val displayName: String?,
    val logoUrl: String?,
)
