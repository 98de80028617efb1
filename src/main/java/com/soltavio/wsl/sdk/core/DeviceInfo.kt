/*
 * Gathers device, app, network and identifier data into a flat map of common request parameters
 * and turns it into a JSON payload for backend calls. getCommonParams reads the SDK config from
 * SdkContext and, for each value, prefers a host-supplied value, then a system lookup, then a
 * default; optional keys are left out when their value is missing. toJsonPayload copies that map,
 * adds fixed platform fields and copies the app version into the media version fields. The helpers
 * normalizeSsid, normalizeMac and firstKnownValue turn blanks, "unknown" and placeholder MACs into
 * null so they are never sent.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.soltavio.wsl.sdk.WSLTaskSDK

import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

import org.json.JSONObject

/**
 * 设备信息相关方法集合
 */
internal object DeviceInfo {
    // Android 某些版本、虚拟机、或部分定制 ROM 会返回伪造 MAC
    val invalidMacAddresses = setOf(
        "02:00:00:00:00:00",
        "00:00:00:00:00:00",
        "FF:FF:FF:FF:FF:FF"
    )
    /**
     * Returns the SSID without its surrounding quotes, or null for blank or placeholder values;
     * for example a quoted "Shop" becomes Shop, while a pair of empty quotes trims to nothing and
     * returns null.
     */
    fun normalizeSsid(raw: String?): String? {
        var v = (raw ?: "").trim()
        // 部分系统会把 SSID 带引号
        if (v.startsWith("\"") && v.endsWith("\"") && v.length >= 2) {
            // The length check above stops a lone quote character from reaching substring(1, 0),
            // which would throw.
            v = v.substring(1, v.length - 1).trim()
        }
        if (v.isBlank()) return null
        // 常见占位值 / 无效值
        if (v.equals("<unknown ssid>", ignoreCase = true)) return null
        if (v == "0x") return null
        return v
    }

    /**
     * Builds the parameter map for one media user; most system lookups are wrapped in runCatching,
     * so a failing call gives a default or an omitted key instead of an exception.
     */
    fun getCommonParams(
        context: Context,
        mediaUserId: String
    ): Map<String, Any?> {
        val cfg = SdkContext.requireConfig()

        // 1. device_uuid—— 宿主可提供 provider 绑定“同账号同设备”；否则 SDK 维护一个稳定 UUID
        val providedUuid = cfg.deviceUuidProvider?.invoke(mediaUserId)?.trim().orEmpty()
        val rawUuid = if (providedUuid.isNotBlank()) {
            providedUuid
        } else {
            // 用 mediaUserId 作为隔离 key（同一宿主账号不同用户可生成不同 uuid）
            val sp = context.getSharedPreferences("wsl_sdk_device", Context.MODE_PRIVATE)
            // The key is per user: mediaUserId "u1" is stored under uuid_u1, and every blank id
            // shares uuid__anon, so a user gets the same UUID on later calls.
            val key = "uuid_${mediaUserId.ifBlank { "_anon" }}"
            val exist = sp.getString(key, null)
            val u = if (!exist.isNullOrBlank()) exist else {
                // A random UUID with its dashes removed is exactly 32 hex characters, so take(32)
                // keeps all of it.
                UUID.randomUUID().toString().replace("-", "").take(32)
            }
            // Only a newly generated value is saved; apply writes in the background, so the value
            // is returned without waiting for the disk.
            if (exist.isNullOrBlank()) {
                sp.edit().putString(key, u).apply()
            }
            u
        }
        // ✅ 永远非空（64字符以内）
        val deviceUuid = rawUuid.take(64).ifBlank {
            UUID.randomUUID().toString().take(64)
        }

        // 2. 屏幕尺寸
        val metrics = DisplayMetrics()
        // Reads the default display's metrics in raw pixels; a zero width or height falls back to
        // 1080 or 1920 below.
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(metrics)
        val screenW = metrics.widthPixels.takeIf { it > 0 } ?: 1080
        val screenH = metrics.heightPixels.takeIf { it > 0 } ?: 1920

        // 3. 宿主 APP 版本
        val appVersionNameCfg = cfg.hostAppVersion.trim()

        // An empty configured version triggers a package lookup; a null or blank versionName, or a
        // failed lookup, ends as "0", so app_version is never empty.
        val appVersionName = appVersionNameCfg.ifEmpty {
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull().orEmpty().ifBlank { "0" }
        }
        val appVersionCodeCfg = cfg.hostAppVersionCode ?: 0L
        // Only a positive configured code is used; otherwise the code comes from the package
        // (longVersionCode on API 28 and up, the int field before), and 0 on failure keeps
        // app_version_code out of the map.
        val appVersionCode = if (appVersionCodeCfg > 0L) {
            appVersionCodeCfg
        } else {
            runCatching {
                val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                else @Suppress("DEPRECATION") pi.versionCode.toLong()
            }.getOrDefault(0L)
        }

        // 4. IDs
        val oaid = SdkContext.resolveOaid()
        val imei = SdkContext.resolveImei()

        // device_identification —— OAID 优先；拿不到时退回 IMEI；再退回宿主传入的 provider
        val deviceIdentification =
            SdkContext.resolveOaid()
                ?: SdkContext.resolveImei()
                ?: SdkContext.config?.deviceIdentificationProvider?.invoke()?.takeIf { it.isNotBlank() }

        // The Android ID is kept only when it is non-blank and differs from the one fixed value
        // below, which is treated as having no ID.
        val androidId: String? = runCatching {
            val aid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val bad = "9774d56d682e549c"
            aid?.takeIf { it.isNotBlank() && it != bad }
        }.getOrNull()

        // firstKnownValue skips blank and "unknown" entries, so a BRAND of "unknown" falls through
        // to MANUFACTURER on the line below.
        val deviceManufacturer = firstKnownValue(Build.MANUFACTURER) ?: "unknown"

        // brand：优先使用系统 BRAND，再退 MANUFACTURER
        val deviceBrand = firstKnownValue(Build.BRAND, Build.MANUFACTURER) ?: "unknown"

        // model：优先 MODEL 再 DEVICE（都拿不到时为 unknown）
        val deviceModel = firstKnownValue(Build.MODEL, Build.DEVICE) ?: "unknown"
        // Tries four sources in order and stops at the first one whose MAC passes normalizeMac;
        // each source is wrapped in runCatching, so an exception just moves on to the next one.
        val mac = run {
            // 1) Wi-Fi 当前连接 MAC
            val byWifiManager = runCatching {
                val appContext = context.applicationContext
                val wm = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val raw = wm?.connectionInfo?.macAddress
                normalizeMac(raw)
            }.getOrNull()

            // 2) wlan0 MAC
            val byWlan0 = byWifiManager ?: runCatching {
                val ni = NetworkInterface.getByName("wlan0")
                val mb = ni?.hardwareAddress
                val raw = if (mb != null && mb.size >= 6) {
                    // Formats the first six bytes as uppercase hex pairs joined by colons; a
                    // negative byte prints as its unsigned value, so -1 gives FF.
                    mb.take(6).joinToString(":") { b -> "%02X".format(b) }
                } else null
                normalizeMac(raw)
            }.getOrNull()

            // 3) eth0 有线网卡兜底
            val byEth0 = byWlan0 ?: runCatching {
                val ni = NetworkInterface.getByName("eth0")
                val mb = ni?.hardwareAddress
                val raw = if (mb != null && mb.size >= 6) {
                    mb.take(6).joinToString(":") { b -> "%02X".format(b) }
                } else null
                normalizeMac(raw)
            }.getOrNull()

            // 4) 最后遍历所有网卡找一个“像真实物理网卡”的 MAC，避免拿到 02:00:00:00:00:00
            byEth0 ?: runCatching {
                // Goes through interfaces in the order the system lists them and returns the first
                // whose hardware address normalizes; interfaces with no address or fewer than six
                // bytes are skipped.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .asSequence()
                    .mapNotNull { ni ->
                        val hw = ni.hardwareAddress ?: return@mapNotNull null
                        if (hw.size < 6) return@mapNotNull null
                        val raw = hw.take(6).joinToString(":") { b -> "%02X".format(b) }
                        normalizeMac(raw)
                    }
                    .firstOrNull()
            }.getOrNull()
        }
        // The SSID is read only when the active network uses Wi-Fi; otherwise wifi_name is left
        // out.
        val wifiName = if (isWifiConnected(context) == 1) {
            runCatching {
                val appContext = context.applicationContext
                val wm = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                normalizeSsid(wm?.connectionInfo?.ssid)
            }.getOrNull()
        } else null

        // 5. 拼装“公共参数”
        return buildMap<String, Any?> {
            put("os_type", 1)

            // 三方媒体包名优先：宿主在 WSLConfig 里传 mediaAppPackageName，
            // 没传就默认本宿主包名
            val mediaPackage = cfg.mediaAppPackageName?.trim().orEmpty()
                .ifEmpty { context.packageName }
            put("media_app_package_name", mediaPackage)

            put("device_uuid", deviceUuid)
            put("os_version", Build.VERSION.RELEASE.orEmpty().ifBlank { "unknown" })

            put("app_version", appVersionName)
            if (appVersionCode > 0L) put("app_version_code", appVersionCode)

            put("sdk_version", WSLTaskSDK.getVersion())

            put("device_manufacturer", deviceManufacturer)
            // ---- device_name：优先给“用户看得懂/可搜索”的名称 ----
            // 1) Settings.Global.DEVICE_NAME（很多品牌机会填，比如“店内演示机-01”）
            // 2) fallback：Build.MODEL -> Build.DEVICE -> "unknown"
            val systemDeviceName = runCatching {
                // A missing setting or a failed lookup gives null, which selects the model-based
                // name.
                Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            }.getOrNull()?.takeIf { it.isNotBlank() }

            // This fallback skips only blank values, so, unlike deviceModel, a literal "unknown"
            // model is kept as the name.
            val deviceNameFinal = systemDeviceName
                ?: Build.MODEL.orEmpty().ifBlank { Build.DEVICE.orEmpty() }.ifBlank { "unknown" }

            put("device_name", deviceNameFinal)
            put("device_model", deviceModel)
            put("device_brand", deviceBrand)

            put("screen_width", screenW)
            put("screen_height", screenH)

            // sim 卡判断
            val hasSim = runCatching {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // has_sim is 1 only when the SIM state is READY; any other state, or a failed
                // lookup, gives 0.
                if (tm != null && tm.simState == TelephonyManager.SIM_STATE_READY) 1 else 0
            }.getOrDefault(0)

            put("has_sim", hasSim)

            // 是否是连接的 wifi
            put("iswifi", isWifiConnected(context))

            // IDs
            if (!deviceIdentification.isNullOrBlank()) put("device_identification", deviceIdentification)

            // oaid and imei are added whenever they are non-null, even if blank, while the later
            // IDs must also be non-blank.
            if (oaid != null) put("oaid", oaid)
            if (imei != null) put("imei", imei)
            if (!androidId.isNullOrBlank()) put("android_id", androidId)
            if (!mac.isNullOrBlank()) put("mac", mac)
            if (!wifiName.isNullOrBlank()) put("wifi_name", wifiName)
        }
    }

    // 转成可发给后端接口的 payload
    fun toJsonPayload(context: Context, mediaUserId: String, hostAppVersion: String): JSONObject {
        // Null map values are skipped, so those keys are missing from the JSON instead of being
        // written as JSON null.
        val map = getCommonParams(context, mediaUserId)

        val obj = JSONObject()
        for ((k, v) in map) {
            if (v != null) obj.put(k, v)
        }
        // These fixed fields are written after the copy, so they would replace any map key with
        // the same name.
        obj.put("platform", "android")
        obj.put("channel", "third_party")
        obj.put("media_type", 1)
        // 把“宿主版本”统一回传

        val appVersion = obj.optString("app_version")
        // media_version_str copies app_version and uses the hostAppVersion argument only when
        // app_version is blank.
        val hostVer = appVersion.ifBlank { hostAppVersion }
        if (hostVer.isNotBlank()) {
            obj.put("media_version_str", hostVer)
        }

        // optLong gives 0 when app_version_code was left out, so media_version_num appears only
        // with a positive code.
        val verNum = obj.optLong("app_version_code", 0L)
        if (verNum > 0L) {
            obj.put("media_version_num", verNum)
        }

        return obj
    }

    /** 1=wifi 0=其它 */
    fun isWifiConnected(context: Context): Int {
        // Any exception, for example a missing network-state permission, is caught and reported as
        // 0.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return 0
            val network = cm.activeNetwork ?: return 0
            val caps = cm.getNetworkCapabilities(network) ?: return 0
            // A network that has both Wi-Fi and other transports still counts as Wi-Fi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else 0
        } catch (_: Throwable) {
            0
        }
    }

    // MAC地址
    // 校验 MAC地址是否合法
    val macPattern = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    // 标准化 MAC地址
    fun normalizeMac(raw: String?): String? {
        // Uppercases the value and turns dashes into colons before matching, so aa-bb-cc-dd-ee-ff
        // becomes AA:BB:CC:DD:EE:FF; anything that is not six colon-separated hex pairs, or is a
        // listed placeholder, returns null.
        val s = (raw ?: "").trim().uppercase().replace("-", ":")
        if (!macPattern.matches(s)) return null
        if (s in invalidMacAddresses) return null
        return s
    }


    // 帮助方法：返回第一个“更可信”的值
    fun firstKnownValue(vararg values: String?): String? {
        // Trims each value and treats null as empty; returns null when every value is blank or
        // equals "unknown" in any letter case.
        val normalized = values.map { it?.trim().orEmpty() }
        return normalized.firstOrNull { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
    }
}
