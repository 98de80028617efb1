/*
 * Immutable record of one download: its state, progress, byte counts, local APK path, and task and
 * record ids.
 */
package com.soltavio.wsl.sdk.core

internal data class SessionSnapshot(
    val sessionId: String?,
    val status: DownloadState,
    val progress: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val hasLocalApk: Boolean,
    val localPath: String?,
    val url: String,
    val fileName: String,
    val packageName: String,
    val taskId: Long,
    val recordId: Long,
)
