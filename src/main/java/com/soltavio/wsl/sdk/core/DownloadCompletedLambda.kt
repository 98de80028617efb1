/*
 * Runs when the foreground APK download finishes. If the active session still has this sessionId,
 * it is marked completed at 100% with the file's path, listeners receive a downloadCompleted event
 * and auto-install is scheduled, and the store records that session's completion. The service is
 * then asked to stop.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService
import org.json.JSONObject
import java.io.File

internal class DownloadCompletedLambda(
    private val sessionId: String,
    private val service: ApkDownloadForegroundService,
) : (File) -> Unit {
    override fun invoke(file: File) {
        DownloadSessionStore.activeSession?.let { session ->
            if (session.sessionId != sessionId) return@let
            session.status = DownloadState.COMPLETED
            session.progress = 100
            session.connecting = false
            session.localPath = file.absolutePath
            session.downloadTask = null
            DownloadSessionStore.eventListener?.apply {
                emitEvent(
                    "downloadCompleted",
                    JSONObject()
                        .put("sessionId", session.sessionId)
                        .put("packageName", session.packageName)
                        .put("fileSize", file.length()),
                )
                scheduleAutoInstall(session.sessionId, file)
            }
            DownloadSessionStore.markCompleted(service.applicationContext, session, file.absolutePath)
        }
        ApkDownloadController.requestStop(service.applicationContext)
    }
}
