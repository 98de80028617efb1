/*
 * Handles a download exception for one session. If the active session matches and is neither
 * paused nor cancelled, it is marked failed and its task is cleared. The bridge listener then gets
 * a downloadFailed event. The stored URL is cleared first when the message matches invalid-APK or
 * expired-link markers. A stop request to the controller always follows, whether or not the
 * session matched.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService
import org.json.JSONObject

internal class DownloadFailureHandler(
    private val sessionId: String,
    private val service: ApkDownloadForegroundService
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        val reason = e.message
        val session = DownloadSessionStore.activeSession
        if (session != null && session.sessionId == sessionId) {
            // A failure that arrives after a pause or cancel keeps that status and emits no event.
            if (session.status != DownloadState.PAUSED &&
                session.status != DownloadState.CANCELLED
            ) {
                session.status = DownloadState.FAILED
                session.connecting = false
                session.errorMessage = reason
                session.downloadTask = null
                DownloadSessionStore.eventListener?.let { bridge ->
                    val reasonText = reason ?: ""
                    if (reasonText.isNotBlank()) {
                        // The file behind the URL is not a usable APK
                        val invalidApk = reasonText.contains("\u4e0b\u8f7d\u5730\u5740\u5f02\u5e38") ||
                            reasonText.contains("\u4e0d\u662f\u6709\u6548 APK") ||
                            reasonText.contains("Content-Type") ||
                            reasonText.contains("not an apk") ||
                            reasonText.contains("invalid apk")
                        // The URL itself is no longer reachable
                        val expiredUrl = reasonText.contains("\u4e0b\u8f7d\u94fe\u63a5\u5931\u6548") ||
                            reasonText.contains("HTTP 404") ||
                            reasonText.contains("HTTP 403") ||
                            reasonText.contains("HTTP 410") ||
                            reasonText.contains("HTTP 416")
                        // Matching is by substring, so a message such as "HTTP 404 Not Found"
                        // counts as an expired link.
                        if (invalidApk || expiredUrl) {
                            DownloadSessionStore.clearInvalidUrl(bridge.activity, session)
                        }
                    }
                    // The message falls back to "native_error" when the exception has none. The
                    // progress sent is the last value recorded on the session.
                    bridge.emitEvent(
                        "downloadFailed",
                        JSONObject()
                            .put("sessionId", session.sessionId)
                            .put("message", reason ?: "native_error")
                            .put("progress", session.progress)
                    )
                }
            }
        }
        // This runs for every failure, including ones for other or no active sessions.
        ApkDownloadController.requestStop(service.applicationContext)
    }
}
