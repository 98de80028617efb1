/*
 * Wraps ApkDownloadForegroundService as a no-argument notification factory that builds the full
 * notification at a fixed progress on every call.
 */
package com.soltavio.wsl.sdk.core

import android.app.Notification
import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService

internal class ForegroundNotificationProvider(
    private val service: ApkDownloadForegroundService,
    private val progress: Int
) : () -> Notification {
    override fun invoke(): Notification {
        return service.buildNotification(progress)
    }
}
