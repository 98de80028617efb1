/*
 * Reads the SDK's API base setting: manifest meta-data com.soltavio.wsl.sdk.API_BASE of the host
 * application. A missing or blank value gives null, and the built-in base is used.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.content.pm.PackageManager

internal object SdkSettings {
    const val API_BASE = "com.soltavio.wsl.sdk.API_BASE"

    fun apiBase(context: Context): String? = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(API_BASE)
    }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.trimEnd('/')?.plus("/")
}
