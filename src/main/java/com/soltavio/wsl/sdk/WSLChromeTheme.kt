/*
 * Holds immutable title bar and status bar colour settings, where every field has a default, so a
 * bare constructor call gives H5 title bar mode, the default three-stop gradient and no status bar
 * colour.
 */
package com.soltavio.wsl.sdk

/**
 * 标题栏与状态栏的颜色配置，颜色为 `#RRGGBB`。
 * 默认渐变：`#FFC462` → `#FFA24E` → `#FF8C42`。
 *
 * @param titleBarMode 标题栏样式（默认 [WSLTitleBarMode.H5]）
 * @param statusBarColor 状态栏颜色，可为 null
 * @param lightStatusBar 状态栏图标是否用深色（默认 false）
 */
data class WSLChromeTheme(
    val titleBarMode: WSLTitleBarMode = WSLTitleBarMode.H5,
    val gradientStart: String = DEFAULT_GRADIENT_START,
    val gradientMid: String = DEFAULT_GRADIENT_MID,
    val gradientEnd: String = DEFAULT_GRADIENT_END,
    val statusBarColor: String? = null,
    val lightStatusBar: Boolean = false,
) {
    /**
     * The default parameters read these compile-time constants, so callers and defaults share one
     * source for the gradient colours.
     */
    companion object {
        const val DEFAULT_GRADIENT_START = "#FFC462"
        const val DEFAULT_GRADIENT_MID = "#FFA24E"
        const val DEFAULT_GRADIENT_END = "#FF8C42"
    }
}
