/*
 * Flags for optional app features; every feature stays off unless set to true.
 */
package com.soltavio.wsl.sdk.core

data class AppFeatures(
    val enableEncash: Boolean = false,
    val enableApply: Boolean = false,
    val enableAppInstallTasks: Boolean = false,
    val enableChat: Boolean = false,
    val enableCustomerService: Boolean = false,
)
