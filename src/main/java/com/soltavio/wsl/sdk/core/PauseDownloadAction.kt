/*
 * Runs when a paused (or cancelled) session's download has stopped. For a session that is still
 * paused it records the bytes kept in the cache file, drops the finished task and saves the
 * session so a later resume continues from that file.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService
import java.io.File

internal class PauseDownloadAction(
    private val sessionId: String,
    private val service: ApkDownloadForegroundService,
) : () -> Unit {
    override fun invoke() {
        val session = DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId } ?: return
        if (session.status != DownloadState.PAUSED) return
        session.downloadTask = null
        session.downloadedBytes = File(service.cacheDir, session.fileName).length()
        DownloadSessionStore.saveSnapshot(service.applicationContext, session)
    }
}
