/*
 * Defines three title bar style choices: H5, NATIVE and NONE.
 */
package com.soltavio.wsl.sdk

/** 顶栏样式 */
enum class WSLTitleBarMode {
    H5,
    NATIVE,
    NONE,
}
