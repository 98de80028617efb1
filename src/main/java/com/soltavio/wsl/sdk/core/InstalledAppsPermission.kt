/*
 * The OEM runtime permission some vendors put in front of the installed-app list
 * (com.android.permission.GET_INSTALLED_APPS). It is in force only where the device defines it; a
 * request is remembered so that a later denial without rationale reads as permanent.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context

internal object InstalledAppsPermission {
    const val PERMISSION = "com.android.permission.GET_INSTALLED_APPS"
    const val PREFS = "wsl_sdk_installed_apps_perm"

    fun isOemPermissionEnabled(context: Context): Boolean =
        runCatching { context.packageManager.getPermissionInfo(PERMISSION, 0) != null }.getOrDefault(false)

    fun markPermissionRequested(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("requested", true).apply()
    }
}
