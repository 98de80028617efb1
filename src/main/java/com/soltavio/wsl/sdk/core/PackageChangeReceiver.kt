/*
 * Turns package install, replace and remove broadcasts into events on the activity's
 * apkDownloadBridge, with the package name as payload.
 */
package com.soltavio.wsl.sdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import org.json.JSONObject

internal class PackageChangeReceiver(
    private val activity: WSLWebActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        // Package broadcasts carry a package: URI whose scheme-specific part is the package name;
        // with none, nothing is emitted.
        val packageName = intent.data?.schemeSpecificPart.orEmpty()
        if (packageName.isBlank()) return
        // An update sends removed and added flagged as replacing before replaced; only replaced counts.
        if (action != Intent.ACTION_PACKAGE_REPLACED && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        val event = when (action) {
            // A replaced package is reported as installed too; any other action is ignored.
            Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> "packageInstalled"
            Intent.ACTION_PACKAGE_REMOVED -> "packageRemoved"
            else -> return
        }
        activity.apkDownloadBridge.emitEvent(event, JSONObject().put("packageName", packageName))
    }
}
