/*
 * Builds a coroutine block that runs ApkDownloader.download into a cache file and retries failed
 * attempts.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 下载重试：失败后等 2 秒再试，最多重试 2 次；协程取消或下载已取消时直接抛出。
 */
internal fun downloadWithRetry(
    context: Context,
    config: ApkDownloadConfig,
    fileName: String,
    url: String,
    cancelled: AtomicBoolean,
    onProgress: (Long, Long, String) -> Unit,
): suspend CoroutineScope.() -> File = download@{
    // Every attempt writes to the same cache file named fileName.
    val apk = File(context.cacheDir, fileName)
    var attempt = 0
    var lastError: Exception
    while (true) {
        attempt++
        try {
            return@download ApkDownloader.download(context, url, apk, config, cancelled, onProgress)
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown untouched, so it never counts as a failed
            // attempt.
            throw error
        } catch (error: Exception) {
            lastError = error
            // A failure after the cancelled flag is set is rethrown at once instead of retried.
            if (cancelled.get()) throw error
            // Attempt counts from 1, so failures 1 and 2 are retried and the third exits the loop:
            // three downloads at most.
            if (attempt > 2) break
            WslLog.logInfo("WSL-Download", "retry $attempt/2: ${error.message}")
            delay(2000)
        }
    }
    // lastError here is the third attempt's exception.
    throw lastError
}
