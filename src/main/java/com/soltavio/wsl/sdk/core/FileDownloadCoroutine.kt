/*
 * Builds a suspend block that runs a download through downloadWithRetry on the IO dispatcher and
 * passes the outcome to at most one of three optional callbacks, gated by the task's started and
 * cancelled flags.
 */
package com.soltavio.wsl.sdk.core

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the download of [params] on the IO dispatcher and reports the outcome:
 * success (unless started/cancelled), cancellation, or error (unless started or a coroutine cancellation).
 */
internal fun FileDownloadCoroutine(
    params: DownloadTask,
    onSuccess: ((File) -> Unit)?,
    onCancel: (() -> Unit)?,
    onError: ((Exception) -> Unit)?,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The downloadWithRetry block is the one given to withContext, so it runs as the
        // suspend body on Dispatchers.IO and its returned File becomes the result.
        val file = withContext(
            Dispatchers.IO,
            downloadWithRetry(
                params.context,
                params.config,
                params.fileName,
                params.url,
                params.started,
                params.callback,
            ),
        )
        // The flags are checked only after the download returns, so a cancel that lands during the
        // download suppresses onSuccess even though a file was produced.
        if (!params.started.get() && !params.cancelled.get()) {
            onSuccess?.invoke(file)
        }
    } catch (exception: Exception) {
        // Cancellation wins over any other failure: if the cancelled flag is set, onCancel runs no
        // matter which exception was thrown.
        if (params.cancelled.get()) {
            onCancel?.invoke()
        } else if (!params.started.get() && exception !is CancellationException) {
            // A CancellationException without the cancelled flag is swallowed, so cancelling the
            // scope reports nothing.
            onError?.invoke(exception)
        }
    }
}
