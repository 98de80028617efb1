/*
 * Progress callback of one session's download: moves the session from connecting to running,
 * records bytes and percentage, and on each percentage change refreshes the foreground
 * notification and sends a downloadProgress event to the page.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService
import org.json.JSONObject

internal class DownloadProgressUpdater(
    private val sessionId: String,
    private val service: ApkDownloadForegroundService,
) : (Long, Long, String) -> Unit {
    override fun invoke(downloaded: Long, total: Long, url: String) {
        val session = DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId } ?: return
        //  已暂停/取消的会话不再被进度改回 RUNNING
        if (session.status != DownloadState.RUNNING && session.status != DownloadState.CONNECTING) return
        val progress = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else session.progress
        val changed = session.connecting || session.status == DownloadState.CONNECTING || progress != session.progress
        session.status = DownloadState.RUNNING
        session.connecting = false
        session.downloadedBytes = downloaded
        session.totalBytes = total
        if (!changed) return
        session.progress = progress
        service.updateForegroundNotification(progress)
        DownloadSessionStore.eventListener?.emitEvent(
            "downloadProgress",
            JSONObject()
                .put("sessionId", sessionId)
                .put("progress", progress)
                .put("downloadedBytes", downloaded)
                .put("totalBytes", total)
        )
    }
}
