/*
 * Starts and stops the APK download foreground service with intents sent through the application
 * context. startDownload puts the download details into extras and sets the service's shared
 * startServicePending flag before starting. It clears the flag on failure, or 400 ms after
 * success. requestStop reads that flag together with foregroundPromoted to decide whether to delay
 * the stop intent.
 */
package com.soltavio.wsl.sdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService

object ApkDownloadController {

    fun startDownload(
        context: Activity,
        sessionId: String,
        url: String,
        fileName: String,
        packageName: String,
        taskId: Long,
        recordId: Long
    ) {
        WslLog.logDebug(
            "WSL-Download",
            "fgs.enqueue sessionId=$sessionId pkg=$packageName taskId=$taskId recordId=$recordId fileName=$fileName url=$url"
        )
        val appCtx = context.applicationContext
        val intent = Intent(appCtx, ApkDownloadForegroundService::class.java).apply {
            action = ApkDownloadForegroundService.ACTION_START
            putExtra(ApkDownloadForegroundService.EXTRA_SESSION_ID, sessionId)
            putExtra(ApkDownloadForegroundService.EXTRA_URL, url)
            putExtra(ApkDownloadForegroundService.EXTRA_FILE_NAME, fileName)
            putExtra(ApkDownloadForegroundService.EXTRA_PACKAGE, packageName)
            putExtra(ApkDownloadForegroundService.EXTRA_TASK_ID, taskId)
            putExtra(ApkDownloadForegroundService.EXTRA_RECORD_ID, recordId)
        }
        // The flag is set before the start call, so a requestStop racing with this call already
        // sees a pending start.
        ApkDownloadForegroundService.startServicePending.set(true)
        // Any exception from starting is logged and then thrown on to the caller.
        runCatching {
            ContextCompat.startForegroundService(appCtx, intent)
        }.onFailure {
            ApkDownloadForegroundService.startServicePending.set(false)
            WslLog.logInfo("WSL-Download", "startForegroundService failed")
        }.onSuccess {
            WslLog.logDebug("WSL-Download", "fgs.enqueue.ok sessionId=$sessionId")
            // Keep the pending flag briefly so an early stop request waits for the service to start
            ApkDownloadForegroundService.mainHandler.postDelayed({
                ApkDownloadForegroundService.startServicePending.set(false)
            }, 400L)
        }.getOrThrow()
    }

    fun requestStop(context: Context) {
        val appCtx = context.applicationContext
        val intent = Intent(appCtx, ApkDownloadForegroundService::class.java).apply {
            action = ApkDownloadForegroundService.ACTION_STOP
        }

        fun stopServiceSafely() {
            // Exceptions from delivering the stop intent are swallowed.
            runCatching { appCtx.startService(intent) }
        }

        // A pending start that is not yet promoted delays the stop by 400 ms. The delay happens
        // once, and the flags are not checked again afterwards.
        if (ApkDownloadForegroundService.startServicePending.get() &&
            !ApkDownloadForegroundService.foregroundPromoted.get()
        ) {
            ApkDownloadForegroundService.mainHandler.postDelayed({ stopServiceSafely() }, ApkDownloadForegroundService.STOP_DELAY_MS)
            return
        }
        stopServiceSafely()
    }
}
