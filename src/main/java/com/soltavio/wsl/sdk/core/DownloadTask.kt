/*
 * Holds one download request and its result callback. It also holds shared atomic flags and the
 * coroutine job, which track whether the download has started or been cancelled.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/** 包含状态的下载任务。 */
internal class DownloadTask(
    val context: Context,
    val url: String,
    val fileName: String,
    val config: ApkDownloadConfig,
    val callback: (url: String, result: ApkDownloadResult, error: String?) -> Unit
) {
    val started = AtomicBoolean(false)
    val cancelled = AtomicBoolean(false)
    var job: Job? = null
}
