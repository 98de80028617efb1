/*
 * Holds the startup settings a host app passes to the SDK: identifiers, host version details,
 * optional lambdas that supply user, device and auth values on demand, a chrome theme and a
 * callback. Values arrive either through the data-class constructor or through Builder, whose
 * build() trims optional strings, turns blank ones into null, rejects a blank appKey and drops
 * non-positive version codes. resolvedChrome() derives the effective theme by merging themeColor
 * into chrome.
 */
package com.soltavio.wsl.sdk

/**
 * SDK 启动配置（媒体方传入）。
 *
 * @param appKey 业务标识，必填
 * @param mediaId 可选，媒体 ID
 * @param mediaAppPackageName 可选，宿主应用包名
 * @param themeColor 可选；主题色，非空时覆盖 [chrome] 的相应颜色字段（见 [resolvedChrome]）
 * @param showWallet 是否展示钱包入口；默认 true
 * @param hostAppVersion 宿主当前版本号
 * @param hostAppVersionCode 宿主当前版本号数字（可选）
 * @param mediaUserId 媒体方内部用户标识
 * @param mediaUserIdProvider 可选，动态获取媒体方用户 id
 * @param deviceUuidProvider 可选，根据传入字符串返回设备标识
 * @param oaid 可选 OAID
 * @param imei 可选 IMEI
 * @param deviceIdentificationProvider 可选，提供设备标识
 * @param imeiProvider 可选，提供 IMEI
 * @param hostAuthHeadersProvider 可选，提供宿主鉴权请求头
 */
data class WSLConfig(
    val appKey: String,
    val mediaId: String? = null,
    val mediaAppPackageName: String? = null,
    val themeColor: String? = null,
    val showWallet: Boolean = true,
    val hostAppVersion: String = "",
    val hostAppVersionCode: Long? = null,
    val mediaUserId: String? = null,
    val mediaUserIdProvider: (() -> String)? = null,
    val deviceUuidProvider: ((String) -> String)? = null,
    val oaid: String? = null,
    val imei: String? = null,
    val deviceIdentificationProvider: (() -> String)? = null,
    val imeiProvider: (() -> String)? = null,
    val hostAuthHeadersProvider: (() -> Map<String, String>)? = null,
    val chrome: WSLChromeTheme = WSLChromeTheme(),
    val callback: WSLCallback? = null
) {

    /**
     * 最终生效的 chrome：[themeColor] 非空时用其覆盖渐变的三段颜色；状态栏颜色仅在未设置时取 [themeColor]。
     */
    fun resolvedChrome(): WSLChromeTheme {
        // Trims again here because the constructor skips Builder normalization, so surrounding
        // whitespace is still ignored; a null, empty or all-whitespace themeColor returns chrome
        // unchanged.
        val color = themeColor?.trim()?.takeIf { it.isNotEmpty() } ?: return chrome
        // Example: themeColor " #FF0000 " with a null statusBarColor gives "#FF0000" for the three
        // gradient stops and the status bar. If statusBarColor was already set, it is kept and
        // only the three gradient stops change.
        return chrome.copy(
            gradientStart = color,
            gradientMid = color,
            gradientEnd = color,
            statusBarColor = chrome.statusBarColor ?: color
        )
    }

    /**
     * Mutable collector whose setters each return the same Builder for chaining. Fields start at
     * the constructor's defaults, and nothing is validated until build().
     */
    class Builder {
        private var appKey: String = ""
        private var mediaId: String? = null
        private var mediaAppPackageName: String? = null
        private var themeColor: String? = null
        private var showWallet: Boolean = true
        private var hostAppVersion: String = ""
        private var hostAppVersionCode: Long? = null
        private var mediaUserId: String? = null
        private var mediaUserIdProvider: (() -> String)? = null
        private var deviceUuidProvider: ((String) -> String)? = null
        private var oaid: String? = null
        private var imei: String? = null
        private var deviceIdentificationProvider: (() -> String)? = null
        private var imeiProvider: (() -> String)? = null
        private var hostAuthHeadersProvider: (() -> Map<String, String>)? = null
        private var chrome: WSLChromeTheme = WSLChromeTheme()
        private var callback: WSLCallback? = null

        fun appKey(appKey: String) = apply { this.appKey = appKey }
        fun mediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun mediaAppPackageName(mediaAppPackageName: String) = apply { this.mediaAppPackageName = mediaAppPackageName }
        fun hostAppVersion(hostAppVersion: String) = apply { this.hostAppVersion = hostAppVersion }
        fun hostAppVersionCode(hostAppVersionCode: Long) = apply { this.hostAppVersionCode = hostAppVersionCode }
        fun themeColor(themeColor: String) = apply { this.themeColor = themeColor }
        /** 默认 true */
        fun showWallet(showWallet: Boolean) = apply { this.showWallet = showWallet }
        /**
         * mediaId and themeColor are trimmed only in build(), but these three setters normalize at
         * once: " u1 " is stored as "u1", and "" or "   " is stored as null, clearing any earlier
         * value.
         */
        fun mediaUserId(mediaUserId: String?) = apply { this.mediaUserId = mediaUserId?.trim()?.takeIf { it.isNotEmpty() } }
        fun mediaUserIdProvider(provider: (() -> String)?) = apply { this.mediaUserIdProvider = provider }
        fun deviceUuidProvider(provider: ((String) -> String)?) = apply { this.deviceUuidProvider = provider }
        fun oaid(oaid: String?) = apply { this.oaid = oaid?.trim()?.takeIf { it.isNotEmpty() } }
        fun imei(imei: String?) = apply { this.imei = imei?.trim()?.takeIf { it.isNotEmpty() } }
        fun deviceIdentificationProvider(provider: (() -> String)?) = apply { this.deviceIdentificationProvider = provider }
        fun imeiProvider(provider: (() -> String)?) = apply { this.imeiProvider = provider }
        fun hostAuthHeadersProvider(provider: (() -> Map<String, String>)?) = apply {
            this.hostAuthHeadersProvider = provider
        }
        fun chrome(chrome: WSLChromeTheme) = apply { this.chrome = chrome }
        fun callback(callback: WSLCallback?) = apply { this.callback = callback }

        /**
         * Each call makes a new WSLConfig from the current field values, so setter calls made
         * afterwards do not change configs already built.
         */
        fun build(): WSLConfig {
            // Throws IllegalArgumentException when appKey was never set or is empty or whitespace,
            // since its default is "".
            require(appKey.isNotBlank()) { "appKey is required" }
            // Same rule as the eager setters: trim, then map empty to null, so " m1 " becomes "m1"
            // and "  " becomes null.
            val normalizedMediaId = mediaId?.trim()?.takeIf { it.isNotEmpty() }
            val normalizedMediaAppPackageName = mediaAppPackageName?.trim()?.takeIf { it.isNotEmpty() }
            val normalizedThemeColor = themeColor?.trim()?.takeIf { it.isNotEmpty() }
            
            // appKey is trimmed after the blank check, while hostAppVersion passes through
            // untrimmed. A hostAppVersionCode of 5 stays 5, but 0 or -1 is stored as null.
            // Providers, chrome and callback are passed as given.
            return WSLConfig(
                appKey = appKey.trim(), 
                mediaId = normalizedMediaId,
                mediaAppPackageName = normalizedMediaAppPackageName,
                themeColor = normalizedThemeColor,
                showWallet = showWallet,
                hostAppVersion = hostAppVersion,
                hostAppVersionCode = hostAppVersionCode?.takeIf { it > 0L },
                mediaUserId = mediaUserId,
                mediaUserIdProvider = mediaUserIdProvider,
                deviceUuidProvider = deviceUuidProvider,
                oaid = oaid,
                imei = imei,
                deviceIdentificationProvider = deviceIdentificationProvider,
                imeiProvider = imeiProvider,
                hostAuthHeadersProvider = hostAuthHeadersProvider,
                chrome = chrome,
                callback = callback
            )
        }
    }
}
