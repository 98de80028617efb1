/*
 * Mutable state of one download, keyed by sessionId. The identity fields are fixed, while the url,
 * task, progress, byte counts, status and result fields are @Volatile so that other threads see
 * fresh values.
 */
package com.soltavio.wsl.sdk.core

internal data class DownloadSession(
    val sessionId: String,
    @Volatile var url: String,
    val fileName: String,
    val packageName: String,
    val taskId: Long,
    val recordId: Long,
    @Volatile var downloadTask: DownloadTask?,
    @Volatile var progress: Int,
    @Volatile var connecting: Boolean,
    @Volatile var downloadedBytes: Long,
    @Volatile var totalBytes: Long,
    @Volatile var status: DownloadState,
    @Volatile var localPath: String?,
    @Volatile var errorMessage: String?
)
