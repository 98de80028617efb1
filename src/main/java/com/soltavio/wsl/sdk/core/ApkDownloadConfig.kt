/*
 * Settings for an APK download: resume, retries, retry delay, timeouts and save folder.
 */
package com.soltavio.wsl.sdk.core

import java.io.File

internal data class ApkDownloadConfig(
    val enableResume: Boolean,
    val maxRetry: Int,
    val retryDelayMs: Long,
    val connectTimeoutMs: Long,
    val readTimeoutMs: Long,
    val saveDir: File?,
)
