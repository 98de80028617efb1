/*
 * Lists the apps the user installed (system apps only when updated) for the page's getAppList:
 * {"count": n, "apps": [{packageName, appName, versionName, versionCode, firstInstallTime,
 * lastUpdateTime}]}. Runs off the main thread: reading labels is slow.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONArray
import org.json.JSONObject

internal object AppListCollector {
    fun buildAppList(context: Context): JSONObject {
        val pm = context.packageManager
        val apps = JSONArray()
        @Suppress("DEPRECATION")
        val packages: List<PackageInfo> = pm.getInstalledPackages(0)
        for (info in packages) {
            val appInfo = info.applicationInfo ?: continue
            val system = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            val updated = appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            if (system && !updated) continue
            apps.put(
                JSONObject()
                    .put("packageName", info.packageName)
                    .put("appName", runCatching { pm.getApplicationLabel(appInfo).toString() }.getOrDefault(info.packageName))
                    .put("versionName", info.versionName ?: "")
                    .put("versionCode", PackageInfoCompat.getLongVersionCode(info))
                    .put("firstInstallTime", info.firstInstallTime)
                    .put("lastUpdateTime", info.lastUpdateTime),
            )
        }
        return JSONObject().put("count", apps.length()).put("apps", apps)
    }
}
