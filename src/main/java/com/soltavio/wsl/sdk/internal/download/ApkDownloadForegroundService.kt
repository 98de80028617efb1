/*
 * Runs an APK download inside a foreground service and keeps one progress notification for it.
 * Every start command first promotes the service to the foreground, then branches on the intent
 * action to start, pause or stop the download. Starting builds a DownloadTask, records a
 * DownloadSession in DownloadSessionStore and launches the task on a companion-level IO scope that
 * outlives any single service instance. The notification builders read the same shared session to
 * decide between the "connecting" and percentage display. All notifications use one channel and
 * one id, so each progress update replaces the foreground notification instead of adding another.
 */
package com.soltavio.wsl.sdk.internal.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.soltavio.wsl.sdk.core.ApkDownloadConfig
import com.soltavio.wsl.sdk.core.DownloadCompletedLambda
import com.soltavio.wsl.sdk.core.DownloadFailureHandler
import com.soltavio.wsl.sdk.core.DownloadProgressUpdater
import com.soltavio.wsl.sdk.core.DownloadSession
import com.soltavio.wsl.sdk.core.DownloadSessionStore
import com.soltavio.wsl.sdk.core.DownloadState
import com.soltavio.wsl.sdk.core.DownloadTask
import com.soltavio.wsl.sdk.core.ForegroundNotificationProvider
import com.soltavio.wsl.sdk.core.MinimalNotificationProvider
import com.soltavio.wsl.sdk.core.PauseDownloadAction
import com.soltavio.wsl.sdk.core.WslLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 *  APK 下载前台服务（传输期可见通知）
 *
 *  启动参数：
 *   - sessionId（本次业务会话）
 *   - url（下载地址）
 *   - fileName（缓存目录下的文件名）
 *   - packageName/taskId/recordId（可为空串/0）
 */
internal class ApkDownloadForegroundService : Service() {

    /**
     * onCreate promotes at 0% so the service is in the foreground before any command arrives;
     * onStartCommand promotes again with the stored progress.
     */
    override fun onCreate() {
        super.onCreate()
        startAsForeground(0)
    }

    /**
     * Binding is not supported; the service is controlled only through start intents carrying the
     * ACTION_* constants.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Only the shared promotion flag is reset; the download coroutine is not cancelled because its
     * scope lives in the companion, not in this instance.
     */
    override fun onDestroy() {
        foregroundPromoted.set(false)
        super.onDestroy()
    }

    /**
     * Returns START_STICKY while a download is launched or a pause or stop is refused, and
     * START_NOT_STICKY on every path that stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //  Android 12+：startForegroundService 后 ~10s 内必须 startForeground(...)
        //  这里加兜底：即使不是 START action（例如系统重建/非法调用），也保证 promote 一次
        val p = DownloadSessionStore.activeSession?.progress?.coerceIn(0, 100) ?: 0
        // The stored progress is clamped before it is shown: a stored 130 becomes 100, and no
        // active session gives 0.
        startAsForeground(p)
        when (intent?.action) {
            ACTION_PAUSE -> {
                //  只允许 RUNNING 才能暂停：连接中不允许暂停/停止
                val ok = DownloadSessionStore.pause()
                // A false result leaves the session untouched and the service alive.
                if (!ok) {
                    WslLog.logInfo("WSL-Download", "ignore pause: connecting or idle")
                    return START_STICKY
                }
                // A successful pause persists the session before stopping; if there is no active
                // session, nothing is saved.
                DownloadSessionStore.activeSession?.let { DownloadSessionStore.saveSnapshot(this, it) }
                stopSelfSafely()
                return START_NOT_STICKY
            }

            ACTION_STOP -> {
                //  禁止“连接中”停止下载
                val st = DownloadSessionStore.activeSession?.status
                // Both RUNNING and CONNECTING refuse the stop; any other status, including no
                // session at all, lets the service stop.
                if (st == DownloadState.RUNNING || st == DownloadState.CONNECTING) {
                    WslLog.logInfo("WSL-Download", "ignore stop while running")
                    return START_STICKY
                }
                stopSelfSafely()
                return START_NOT_STICKY
            }

            ACTION_START -> {
                // Missing extras become empty strings and zero ids, so an intent without the three
                // required extras falls into the blank check below.
                val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID).orEmpty()
                val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
                val fileName = intent?.getStringExtra(EXTRA_FILE_NAME).orEmpty()
                val pkg = intent?.getStringExtra(EXTRA_PACKAGE).orEmpty()
                val taskId = intent?.getLongExtra(EXTRA_TASK_ID, 0L) ?: 0L
                val recordId = intent?.getLongExtra(EXTRA_RECORD_ID, 0L) ?: 0L
                WslLog.logDebug(
                    "WSL-Download",
                    "fgs.start sessionId=$sessionId pkg=$pkg taskId=$taskId recordId=$recordId fileName=$fileName url=$url"
                )

                // A blank session id, url or file name stops the service without touching the
                // session store.
                if (sessionId.isBlank() || url.isBlank() || fileName.isBlank()) {
                    WslLog.logDebug("WSL-Download", "fgs.reject blank args")
                    stopSelfSafely()
                    return START_NOT_STICKY
                }

                beginDownload(sessionId, url, fileName, pkg, taskId, recordId)
                return START_STICKY
            }
        }
        stopSelfSafely()
        return START_NOT_STICKY
    }

    private fun beginDownload(
        sessionId: String,
        url: String,
        fileName: String,
        packageName: String,
        taskId: Long,
        recordId: Long
    ) {
        // The same session id with status RUNNING or CONNECTING and a live task only refreshes the
        // notification; a same-id session that is paused or has no task falls through and gets a
        // new task.
        val current = DownloadSessionStore.activeSession
        if (current != null && current.sessionId == sessionId) {
            val active =
                (current.status == DownloadState.RUNNING || current.status == DownloadState.CONNECTING) &&
                        current.downloadTask != null
            if (active) {
                //  already downloading
                updateForegroundNotification(current.progress)
                return
            }
        }

        // Progress carries over only for the same session id; a different id starts from 0.
        val existingProgress = if (current != null && current.sessionId == sessionId) {
            current.progress.coerceIn(0, 100)
        } else {
            0
        }
        //  先以本会话已有进度刷新通知
        updateForegroundNotification(existingProgress)

        //  校验参数并创建 DownloadTask
        val downloadConfig = ApkDownloadConfig(true, 2, 2_000L, 30_000L, 120_000L, null)
        val progressUpdater = DownloadProgressUpdater(sessionId, this)
        // These checks throw IllegalArgumentException; the file name must be a bare name with no
        // slash or backslash because it is resolved directly under cacheDir.
        require(url.isNotBlank()) { "invalid_url" }
        require(fileName.isNotBlank()) { "invalid_url" }
        require(!fileName.contains('/') && !fileName.contains('\\')) { "invalid_url" }
        val task = DownloadTask(
            applicationContext,
            url,
            fileName,
            downloadConfig,
            progressUpdater
        )

        //  连接中基线：写入“已有缓存进度”，避免点击到建连从 0% 再跳到断点
        val cacheBytes = File(cacheDir, fileName).length().coerceAtLeast(0L)
        //  判定“是否连接中”：
        //   - 已有可拼接的缓存：不算连接中（可直接续传）
        //   - 缓存为 0 且本会话进度也还未动：认为仍在建连/首包阶段 -> CONNECTING
        //   - 一旦有缓存：视为 RUNNING
        val isConnecting = (cacheBytes <= 0L && existingProgress <= 0)
        // The status uses only the cache size, but the connecting flag also needs zero progress:
        // cache 0 bytes and progress 40 gives status CONNECTING with connecting false.
        // File.length() returns 0 for a missing file.
        val baseState = if (cacheBytes > 0L) DownloadState.RUNNING else DownloadState.CONNECTING
        val newSession = DownloadSession(
            sessionId,
            url,
            fileName,
            packageName,
            taskId,
            recordId,
            task,
            existingProgress,
            isConnecting,
            cacheBytes,
            -1L,
            baseState,
            null,
            null
        )
        //  写盘保存会话信息
        DownloadSessionStore.activeSession = newSession
        // The new session is stored in memory and written to disk before the task starts, so a
        // saved record exists even if the download never reports back.
        DownloadSessionStore.saveSnapshot(applicationContext, newSession)

        // Each callback gets the session id and this service, and execute receives them as its
        // pause, failure and completion handlers.
        val onCompleted = DownloadCompletedLambda(sessionId, this)
        val onPause = PauseDownloadAction(sessionId, this)
        val onFailure = DownloadFailureHandler(sessionId, this)
        // Throws IllegalStateException if the task already has a job; the Job returned by launch
        // is stored on the task.
        check(task.job == null) { "DownloadTask already started" }
        task.job = downloadScope.launch { task.execute(onPause, onFailure, onCompleted) }
    }

    /**
     * Posts under the same id as startForeground, so it replaces the foreground notification. If
     * the full build or notify throws, the minimal notification is tried, and a second failure is
     * swallowed.
     */
    fun updateForegroundNotification(progress: Int) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        runCatching { nm.notify(NOTIFICATION_ID, buildNotification(progress.coerceIn(0, 100))) }
            .onFailure {
                runCatching { nm.notify(NOTIFICATION_ID, buildMinimalNotification(progress.coerceIn(0, 100))) }
            }
    }

    fun buildNotification(progress: Int): Notification {
        // The connecting state comes from the shared session, not from the progress argument.
        val connecting = isConnecting()

        // Null when the package has no launch activity; in that case the notification has no tap
        // action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val openAppPendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
            )
        }

        //  通知只提供“暂停”
        val pausePendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, ApkDownloadForegroundService::class.java).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
        )

        // While connecting, the bar is indeterminate and the text shows "连接中…" instead of a
        // percentage.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载应用")
            .setContentText(if (connecting) "连接中…" else "$progress%")
            .setProgress(100, progress, connecting)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            //  避免声音提示（下载进度高频更新）
            .setSilent(true)

        if (openAppPendingIntent != null) {
            builder.setContentIntent(openAppPendingIntent)
        }
        //  连接中时不提供暂停按钮
        if (!connecting) {
            // The pause action targets this service with ACTION_PAUSE, which onStartCommand
            // handles through DownloadSessionStore.pause().
            builder.addAction(
                0,
                "暂停",
                pausePendingIntent
            )
        }

        return builder.build()
    }

    /**
     *  精简通知：无点击跳转、无暂停按钮
     */
    fun buildMinimalNotification(progress: Int): Notification {
        // Shows the same text and progress as the full notification, without a tap intent or the
        // pause action.
        val connecting = isConnecting()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载应用")
            .setContentText(if (connecting) "连接中…" else "$progress%")
            .setProgress(100, progress, connecting)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    /**
     *  是否处于“连接中”状态：
     *   - 无会话信息：保守视为连接中
     *   - 会话非运行态：不算连接中
     *   - 运行态：以会话的 connecting 标记为准
     */
    private fun isConnecting(): Boolean {
        // Example: a session with status CONNECTING but connecting false (no cache, progress 40)
        // returns false, so the notification shows 40% and the pause button.
        val session = DownloadSessionStore.activeSession ?: return true
        val running = session.status == DownloadState.RUNNING || session.status == DownloadState.CONNECTING
        return running && session.connecting
    }

    private fun stopSelfSafely() {
        // stopForeground may throw, so it is wrapped; stopSelf is called either way.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun startAsForeground(progress: Int) {
        ensureChannel()
        //  依次尝试完整通知与精简通知，任一成功进入前台即返回；都失败时用最简通知兜底
        //  统一通道/单通知 ID：后续 updateForegroundNotification(...) 调用 notify 的通道与 id 必须与此处一致
        val clamped = progress.coerceIn(0, 100)
        // Each provider is invoked as a function; one that throws or returns null is skipped and
        // the next one is tried.
        val providers = listOf(
            //  完整通知（含点击跳转与暂停按钮）
            ForegroundNotificationProvider(this, clamped),
            //  精简通知（无 actions）
            MinimalNotificationProvider(this, clamped)
        )
        for (p in providers) {
            val n = runCatching { p() }.getOrNull() ?: continue
            if (promoteToForeground(n)) return
        }

        //  最终兜底：最简通知
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载")
            .setContentText("${clamped}%")
            .setOngoing(true)
            .setSilent(true)
            .build()
        // The result is ignored: if this attempt also fails, the service keeps running unpromoted
        // and foregroundPromoted stays false.
        promoteToForeground(n)
    }

    /**
     * 优先使用 type=dataSync（Android 10+），失败时回退到不带 type 的 startForeground
     * - 任何 Android 版本上 startForeground 都可能因为底层限制抛异常，这里统一捕获
     */
    private fun promoteToForeground(n: Notification): Boolean {
        var ok = false
        // The dataSync type needs API 29 or later; if that call throws, the typeless
        // startForeground below is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ok = runCatching {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }.isSuccess
            if (ok) {
                // 如果 Android Q+ 尝试成功了，就不走下面的尝试了！
                foregroundPromoted.set(true)
                return true
            }
        }
        ok = runCatching { startForeground(NOTIFICATION_ID, n) }.isSuccess
        if (ok) {
            foregroundPromoted.set(true)
        }
        return ok
    }

    /**
     * 创建下载通知通道（已存在则跳过）
     */
    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left as it is, so name or importance changes here do not reach
        // devices that already have the channel.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "应用下载",
            NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(ch)
    }

    private fun immutableFlag(): Int {
        // The pending intents carry fixed intents and need no changes from the receiver, so
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT.
        return PendingIntent.FLAG_IMMUTABLE
    }

    companion object {
        //    仅负责“下载通知”与下载任务托管
        const val ACTION_START = "com.soltavio.wsl.sdk.action.APK_DOWNLOAD_START"
        const val ACTION_STOP = "com.soltavio.wsl.sdk.action.APK_DOWNLOAD_STOP"
        const val ACTION_PAUSE = "com.soltavio.wsl.sdk.action.APK_DOWNLOAD_PAUSE"

        /**
         * startForeground and notify must both use this id for updates to replace the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 10948609
        private const val CHANNEL_ID = "wsl_apk_download_fgs"
        const val STOP_DELAY_MS = 400L

        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_URL = "url"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_PACKAGE = "package_name"
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_RECORD_ID = "record_id"

        //  记录是否已成功进入前台
        val foregroundPromoted = AtomicBoolean(false)

        val startServicePending = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        private val downloadSupervisor = SupervisorJob()
        /**
         * Because of the SupervisorJob, a failed download coroutine does not cancel others on the
         * scope. Because the scope lives in the companion, tasks outlive service instances and run
         * on Dispatchers.IO.
         */
        private val downloadScope = CoroutineScope(downloadSupervisor + Dispatchers.IO)
    }
}
