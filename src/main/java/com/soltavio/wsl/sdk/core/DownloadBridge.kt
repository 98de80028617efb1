/*
 * Connects a WebView page to native APK download and install. startSession checks the payload and
 * derives a session id and file name. It then checks the active session in DownloadSessionStore
 * and the stored snapshot, and starts ApkDownloadController only when neither of them already
 * answers the request. installApp either installs a finished session's file or hands a URL or
 * market link to openExternal. Events go back to the page as JavaScript calls on the WebView held
 * in webView, run on the UI thread.
 */
package com.soltavio.wsl.sdk.core

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal class DownloadBridge(
    val activity: Activity,
    private val openExternal: (String) -> Boolean,
) : Marker {
    private val sequence = AtomicLong(0)
    /**
     * This is set from outside the class; while it is null, emitEvent logs and drops every event.
     */
    var webView: WebView? = null

    fun startSession(payload: JSONObject): JSONObject {
        val url = payload.optString("url").trim()
        WslLog.logDebug("WSL-Download", "session.in url=$url payload=$payload")
        // Only http and https pass, in any letter case. A string with no scheme parses to a null
        // scheme, so it is rejected too, with IllegalArgumentException.
        if (url.isBlank() || (Uri.parse(url).scheme?.lowercase() !in setOf("http", "https"))) {
            WslLog.logDebug("WSL-Download", "session.reject invalid_url")
            throw IllegalArgumentException("invalid_url")
        }

        val packageName = payload.optString("packageName").trim()
        val taskId = payload.optLong("taskId", 0)
        val recordId = payload.optLong("recordId", 0)
        val fileNameHint = payload.optString("fileNameHint").takeIf { it.isNotBlank() }
        // The session id is keyed by task and record. For example, taskId 5, recordId 9 and
        // package "com.ex app" give "task_5_rec_9_com.ex_app". The package part is cut to 48
        // chars, and "pkg" is used when it is blank.
        val safePkg = packageName.trim().ifBlank { "pkg" }
        val requestedSessionId =
            "task_${taskId}_rec_${recordId}_" + Regex("[^A-Za-z0-9._-]").replace(safePkg, "_").take(48)
        // The hint is only used as a plain .apk file name; otherwise a name is derived from the task.
        val fileName = fileNameHint?.takeIf {
            // A hint like "game.APK" is kept, but "dl/game.apk" is not. For the example above the
            // fallback is "wsl_t5_r9_com.ex_app.apk", with "app" used for a blank package.
            it.isNotBlank() && !it.contains('/') && !it.contains('\\') && it.endsWith(".apk", ignoreCase = true)
        } ?: ("wsl_t${taskId}_r${recordId}_" +
                Regex("[^A-Za-z0-9._-]").replace(packageName.trim().ifBlank { "app" }, "_").take(40) + ".apk")
        WslLog.logDebug(
            "WSL-Download",
            "session.prepare sessionId=$requestedSessionId fileName=$fileName pkg=$packageName taskId=$taskId recordId=$recordId"
        )

        // A matching active session is reported as it stands, so no second download starts. A
        // paused one is not resumed here and returns started=false.
        DownloadSessionStore.activeSession?.let { active ->
            if (active.sessionId == requestedSessionId) {
                when (active.status) {
                    // resumed is true once any bytes have been downloaded, and the connecting flag
                    // picks the reported status.
                    DownloadState.RUNNING, DownloadState.CONNECTING -> return buildSessionResult(
                        started = true,
                        sessionId = requestedSessionId,
                        resumed = active.downloadedBytes > 0,
                        progress = active.progress,
                        status = if (active.connecting) "connecting" else "running",
                    ).also { WslLog.logDebug("WSL-Download", "session.reuse.active result=$it") }

                    DownloadState.PAUSED -> return buildSessionResult(
                        started = false,
                        sessionId = requestedSessionId,
                        resumed = false,
                        progress = active.progress,
                        status = "paused",
                    ).also { WslLog.logDebug("WSL-Download", "session.reuse.paused result=$it") }

                    DownloadState.COMPLETED -> return buildSessionResult(
                        started = false,
                        sessionId = requestedSessionId,
                        resumed = false,
                        progress = 100,
                        status = "completed",
                    ).also { WslLog.logDebug("WSL-Download", "session.reuse.completed result=$it") }

                    else -> Unit
                }
            } else if (active.status == DownloadState.RUNNING || active.status == DownloadState.CONNECTING) {
                // Another session that is still running or connecting blocks this one with
                // IllegalStateException("busy"); a session in any other state does not.
                WslLog.logDebug("WSL-Download", "session.reject busy other=${active.sessionId}")
                throw IllegalStateException("busy")
            }
        }

        // Every case not returned or rejected above reaches this lookup, including when there is
        // no active session at all.
        val snapshot = DownloadSessionStore.resolveSession(
            taskId = taskId,
            recordId = recordId,
            activity = activity,
            sessionId = requestedSessionId,
            packageName = packageName,
        )
        // A completed snapshot returns without downloading only when it also reports a local APK;
        // otherwise the download starts again.
        if (snapshot.status == DownloadState.COMPLETED && snapshot.hasLocalApk) {
            return buildSessionResult(
                started = false,
                sessionId = requestedSessionId,
                resumed = false,
                progress = 100,
                status = "completed",
            ).also { WslLog.logDebug("WSL-Download", "session.local.completed result=$it") }
        }
        // This is read before the download starts, so it shows whether a partial file with this
        // name already sits in the cache dir.
        val resumedBytesBeforeStart =
            File(activity.cacheDir, fileName).takeIf { it.exists() }?.length() ?: 0L
        WslLog.logDebug(
            "WSL-Download",
            "session.startService resumeBytes=$resumedBytesBeforeStart snapStatus=${snapshot.status}"
        )
        ApkDownloadController.startDownload(
            context = activity,
            sessionId = requestedSessionId,
            url = url,
            fileName = fileName,
            packageName = packageName,
            taskId = taskId,
            recordId = recordId,
        )
        // With earlier bytes, the reply says running at the snapshot's progress; without them, it
        // says connecting at 0. A paused snapshot marks the reply as resumed even when there is no
        // file.
        return buildSessionResult(
            started = true,
            sessionId = requestedSessionId,
            resumed = resumedBytesBeforeStart > 0 || snapshot.status == DownloadState.PAUSED,
            progress = if (resumedBytesBeforeStart > 0) snapshot.progress else 0,
            status = if (resumedBytesBeforeStart > 0) "running" else "connecting",
        ).also { WslLog.logDebug("WSL-Download", "session.started result=$it") }
    }

    /**
     * With a sessionId it installs that session's downloaded APK; without one it hands a URL or a
     * market link to openExternal.
     */
    fun installApp(payload: JSONObject): JSONObject {
        WslLog.logDebug("WSL-Download", "installApp.in payload=$payload")
        val sessionId = payload.optString("sessionId").takeIf { it.isNotBlank() }
        if (sessionId != null) {
            // The active session's path is used only when that session has this id.
            val activePath = DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId }?.localPath
            // Prefer the active session's file, then the path stored for this session.
            val localFile = activePath?.takeIf { it.isNotBlank() }?.let(::File)
                ?.takeIf { it.exists() && ApkDownloader.isValidApk(it) }
                ?: activity.applicationContext
                    .getSharedPreferences("wsl_apk_download_pref", Context.MODE_PRIVATE)
                    .getString("s_${sessionId}_path", null)
                    ?.let(::File)
                    ?.takeIf { it.exists() && ApkDownloader.isValidApk(it) }
                ?: throw IllegalStateException("not_completed")
            // This is reached only with an existing file that passes ApkDownloader.isValidApk;
            // otherwise "not_completed" is thrown first.
            ApkInstaller.install(activity, localFile)
            val result = JSONObject().put("started", true).put("mode", "local_apk")
            WslLog.logDebug("WSL-Download", "installApp.local result=$result file=${localFile.absolutePath}")
            return result
        }

        val url = payload.optString("url")
        val packageName = payload.optString("packageName")
        val started: Boolean
        var mode: String? = null
        // url wins over packageName, and started is whatever openExternal returned. With neither,
        // started is false and the reply has no mode key.
        when {
            url.isNotBlank() -> {
                started = openExternal(url)
                mode = "url"
            }

            packageName.isNotBlank() -> {
                started = openExternal("market://details?id=$packageName")
                mode = "market"
            }

            else -> started = false
        }
        return JSONObject()
            .put("started", started)
            .apply { if (mode != null) put("mode", mode) }
            .also { WslLog.logDebug("WSL-Download", "installApp.fallback result=$it") }
    }

    /**
     * Posts the install to the UI thread. If the activity is finishing or destroyed by then, the
     * install is skipped, and install errors are logged rather than thrown.
     */
    fun scheduleAutoInstall(sessionId: String, file: File) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                WslLog.logInfo("WSL-Download", "autoInstall.skip activity gone sessionId=$sessionId")
                return@runOnUiThread
            }
            runCatching {
                ApkInstaller.install(activity, file)
                WslLog.logDebug("WSL-Download", "autoInstall.ok sessionId=$sessionId mode=local_apk")
            }.onFailure {
                WslLog.logDebug("WSL-Download", "autoInstall.fail sessionId=$sessionId msg=${it.message}")
            }
        }
    }

    /**
     * Sends the captured APK details to the page as a landingApkCaptured event through emitEvent.
     */
    fun emitLandingApkCaptured(
        url: String,
        packageName: String,
        taskId: Long,
        recordId: Long,
        sessionId: String,
        progress: Int,
        status: String,
    ) {
        emitEvent(
            "landingApkCaptured",
            JSONObject()
                .put("url", url)
                .put("packageName", packageName)
                .put("taskId", taskId)
                .put("recordId", recordId)
                .put("sessionId", sessionId)
                .put("progress", progress)
                .put("status", status)
        )
    }

    fun emitEvent(event: String, data: JSONObject) {
        // The WebView is read once here, so a later change to webView does not redirect this
        // event.
        val targetWebView = webView ?: run {
            WslLog.logInfo("WSL-Download", "emit.skip noWebView event=$event data=$data")
            return
        }
        WslLog.logDebug("WSL-Download", "emit.event=$event data=$data")
        // The event and its data go in as a JSON object literal. The page handler is called only
        // if it exists, and any script error is caught inside the page.
        val script = "try{window.__onNativeEvent__&&window.__onNativeEvent__(" +
                JSONObject().put("event", event).put("data", data) +
                ")}catch(e){}"
        // evaluateJavascript has to run on the UI thread, so the call is posted there whatever
        // thread emitEvent was called on.
        activity.runOnUiThread { targetWebView.evaluateJavascript(script, null) }
    }

    companion object {
        /**
         * Builds the reply shape that every startSession return shares: started, sessionId,
         * resumed, progress and status.
         */
        fun buildSessionResult(
            started: Boolean,
            sessionId: String,
            resumed: Boolean,
            progress: Int,
            status: String,
        ) = JSONObject()
            .put("started", started)
            .put("sessionId", sessionId)
            .put("resumed", resumed)
            .put("progress", progress)
            .put("status", status)
    }
}
