/*
 * Holds one download request and its result callback. It also holds shared atomic flags and the
 * coroutine job, which track whether the download has started or been cancelled.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/** 包含状态的下载任务。 */
internal class DownloadTask(
    val context: Context,
    val url: String,
    val fileName: String,
    val config: ApkDownloadConfig,
    val callback: (downloadedBytes: Long, totalBytes: Long, url: String) -> Unit
) {
    val started = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)
    var job: Job? = null

    /** Runs the download through FileDownloadCoroutine: the cancelled flag reports onPause. */
    suspend fun execute(onPause: () -> Unit, onFailure: (Exception) -> Unit, onCompleted: (File) -> Unit) =
        coroutineScope(FileDownloadCoroutine(this@DownloadTask, onCompleted, onPause, onFailure))
}
