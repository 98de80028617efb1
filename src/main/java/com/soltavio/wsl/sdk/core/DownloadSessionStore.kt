/*
 * Holds the one active download session in memory and persists each session's record in the
 * SharedPreferences file wsl_apk_download_pref under keys "s_<sessionId>_<field>"
 * (s_<sessionId>_path is the finished APK that installApp reads). The bridge listener set here
 * receives the page events of downloads.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.content.SharedPreferences
import java.io.File

internal object DownloadSessionStore {
    @Volatile var activeSession: DownloadSession? = null
    @Volatile var eventListener: DownloadBridge? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("wsl_apk_download_pref", Context.MODE_PRIVATE)

    /** 仅 RUNNING 且已不在连接中才能暂停；置位任务标记，下载线程读到后停下并交给 PauseDownloadAction。 */
    fun pause(): Boolean {
        val session = activeSession ?: return false
        if (session.status != DownloadState.RUNNING || session.connecting) return false
        session.status = DownloadState.PAUSED
        session.downloadTask?.let { it.cancelled.set(true); it.started.set(true) }
        return true
    }

    /** 取消当前会话；deleteFile 为 false 时保留已下载的文件。 */
    fun cancel(deleteFile: Boolean, context: Context) {
        val session = activeSession ?: return
        session.status = DownloadState.CANCELLED
        session.connecting = false
        session.downloadTask?.let { it.cancelled.set(true); it.started.set(true) }
        session.downloadTask = null
        if (deleteFile) {
            File(context.cacheDir, session.fileName).delete()
            session.localPath = null
        }
        saveSnapshot(context, session)
    }

    /** Writes the session's record as it stands (any status). */
    fun saveSnapshot(context: Context, session: DownloadSession) {
        val p = "s_${session.sessionId}_"
        prefs(context).edit()
            .putString(p + "url", session.url)
            .putString(p + "file", session.fileName)
            .putString(p + "pkg", session.packageName)
            .putLong(p + "task", session.taskId)
            .putLong(p + "rec", session.recordId)
            .putString(p + "status", session.status.name)
            .putInt(p + "progress", session.progress)
            .putLong(p + "total", session.totalBytes)
            .putString(p + "path", session.localPath)
            .apply()
    }

    fun markCompleted(context: Context, session: DownloadSession, path: String) =
        saveSnapshot(context, session.copy(status = DownloadState.COMPLETED, progress = 100, localPath = path))

    /** 下载地址失效/不是 APK：清空内存与记录中的 url，续传时不再使用它。 */
    fun clearInvalidUrl(context: Context, session: DownloadSession) {
        session.url = ""
        prefs(context).edit().putString("s_${session.sessionId}_url", "").apply()
    }

    /**
     * The active session when it matches (by sessionId, else by taskId/recordId/packageName),
     * otherwise the stored record, otherwise IDLE.
     */
    fun resolveSession(taskId: Long, recordId: Long, activity: Context, sessionId: String?, packageName: String?): SessionSnapshot {
        activeSession?.takeIf {
            if (sessionId != null) it.sessionId == sessionId
            else it.taskId == taskId && it.recordId == recordId && (packageName == null || it.packageName == packageName)
        }?.let {
            return SessionSnapshot(
                it.sessionId, it.status, it.progress, it.downloadedBytes, it.totalBytes, isApk(it.localPath),
                it.localPath, it.url, it.fileName, it.packageName, it.taskId, it.recordId,
            )
        }
        val prefs = prefs(activity)
        val sid = sessionId ?: prefs.all.keys.map { it.removePrefix("s_").substringBeforeLast('_') }.firstOrNull {
            prefs.getLong("s_${it}_task", -1L) == taskId && prefs.getLong("s_${it}_rec", -1L) == recordId &&
                (packageName == null || prefs.getString("s_${it}_pkg", null) == packageName)
        }
        val p = "s_${sid}_"
        val fileName = prefs.getString(p + "file", null)
        if (sid == null || fileName == null) {
            return SessionSnapshot(sid, DownloadState.IDLE, 0, 0L, -1L, false, null, "", "", packageName.orEmpty(), taskId, recordId)
        }
        val saved = runCatching { DownloadState.valueOf(prefs.getString(p + "status", null)!!) }.getOrDefault(DownloadState.IDLE)
        val path = prefs.getString(p + "path", null)
        return SessionSnapshot(
            sid,
            // A record left running by a process that is gone continues from its file: it reads as paused.
            if (saved == DownloadState.RUNNING || saved == DownloadState.CONNECTING) DownloadState.PAUSED else saved,
            prefs.getInt(p + "progress", 0),
            File(activity.cacheDir, fileName).length(),
            prefs.getLong(p + "total", -1L),
            isApk(path),
            path,
            prefs.getString(p + "url", null).orEmpty(),
            fileName,
            prefs.getString(p + "pkg", null).orEmpty(),
            prefs.getLong(p + "task", 0L),
            prefs.getLong(p + "rec", 0L),
        )
    }

    private fun isApk(path: String?): Boolean =
        path != null && File(path).let { it.exists() && ApkDownloader.isValidApk(it) }
}
