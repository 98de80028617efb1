/*
 * Acts as the host app's single entry point. init puts the Application and WSLConfig into
 * SdkContext and sets up ApiClient. The setters cache trimmed user and device identifiers in
 * SdkContext for open to read back. open resolves a media user ID, checks for an OAID or IMEI,
 * then launches OpenWebActivityJob in SdkContext.scope. init or start must run before open; the
 * other open overloads only build a WSLOpenRequest.
 */
package com.soltavio.wsl.sdk

import android.app.Activity
import android.app.Application
import android.content.Context

import com.soltavio.wsl.sdk.core.ApiClient
import com.soltavio.wsl.sdk.core.OpenWebActivityJob
import com.soltavio.wsl.sdk.core.SdkContext
import com.soltavio.wsl.sdk.core.WslLog

import kotlinx.coroutines.launch

/**
 * SDK 对外入口。
 *
 * 收到 onNeedHostLogin 后：宿主完成登录拿到 media_user_id 再调 [setMediaUserId] + [open]
 */
object WSLTaskSDK {

    @JvmStatic
    fun getVersion(): String = "1.2.0"

    /**
     * 初始化 SDK（与 [start] 二选一即可，start 内会调用）。
     */
    @JvmStatic
    fun init(context: Context, config: WSLConfig): WSLTaskSDK {
        // Both checks throw before any SdkContext field is written, so a failed init leaves
        // earlier state in place.
        val app = context.applicationContext as? Application
            ?: error("context.applicationContext must be Application")
        require(config.appKey.isNotBlank()) { "appKey is required" }
        SdkContext.application = app
        SdkContext.config = config
        ApiClient.init(app, config)
        return this
    }

    /**
     * 打开页面；校验在调用线程完成，页面在协程中拉起。
     */
    @JvmStatic
    fun open(activity: Activity, request: WSLOpenRequest = WSLOpenRequest()) {
        // Blank request or config values fall through to the next source. The provider is invoked
        // only when every earlier source gave nothing.
        SdkContext.requireConfig()
        // 依次取：入参、已缓存值、配置值、配置中的提供方
        val mediaUserId = request.mediaUserId?.takeIf { it.isNotBlank() }
            ?: SdkContext.cachedMediaUserId
            ?: SdkContext.requireConfig().mediaUserId?.takeIf { it.isNotBlank() }
            ?: SdkContext.requireConfig().mediaUserIdProvider?.invoke()?.takeIf { it.isNotBlank() }

        if (mediaUserId.isNullOrBlank()) {
            // runCatching keeps a throwing onNeedHostLogin from stopping open: the failure is only
            // logged, and 18009 is still reported before returning.
            runCatching { SdkContext.config?.callback?.onNeedHostLogin(activity) }
                .onFailure { WslLog.logInfo("WSL-HTTP", "onNeedHostLogin ${it.message}") }
            SdkContext.reportError(
                18009,
                "media_user_id required, host must login first",
            )
            return
        }

        // oaid 或 imei 至少需要一项
        val oaid = SdkContext.cachedOaid
        // Fails only when both the cached OAID and IMEI are null or blank; either one alone is
        // enough.
        if (oaid.isNullOrBlank() && SdkContext.cachedImei.isNullOrBlank()) {
            SdkContext.reportError(
                18015,
                "oaid or imei required, at least one must be set (oaid recommended)",
            )
            return
        }

        // copy leaves the caller's request unchanged and carries the resolved ID into the job.
        val finalRequest = request.copy(mediaUserId = mediaUserId)
        // launch returns at once, so open finishes before the page is shown.
        SdkContext.scope.launch { OpenWebActivityJob(finalRequest, activity) }
    }

    /** 打开任务大厅 */
    @JvmStatic
    fun openTaskHall(activity: Activity) {
        // mediaUserId stays null here, so open falls back to the cached or configured ID.
        open(activity, WSLOpenRequest(scene = WSLScene.HALL))
    }

    /** 以指定媒体用户 ID 打开任务大厅 */
    @JvmStatic
    fun openTaskHall(activity: Activity, mediaUserId: String) {
        open(activity, WSLOpenRequest(mediaUserId = mediaUserId, scene = WSLScene.HALL))
    }

    /** 打开指定任务 */
    @JvmStatic
    fun openTask(activity: Activity, taskId: Long) {
        // itemId keeps its default 0L.
        open(activity, WSLOpenRequest(taskId = taskId, scene = WSLScene.TASK))
    }

    /** 以指定媒体用户 ID 打开指定任务 */
    @JvmStatic
    fun openTask(activity: Activity, mediaUserId: String, taskId: Long) {
        open(activity, WSLOpenRequest(mediaUserId = mediaUserId, taskId = taskId, scene = WSLScene.TASK))
    }

    /** 打开指定条目下的任务 */
    @JvmStatic
    fun openTask(activity: Activity, itemId: Long, taskId: Long) {
        open(activity, WSLOpenRequest(itemId = itemId, taskId = taskId, scene = WSLScene.TASK))
    }

    /** 以指定媒体用户 ID 打开指定条目下的任务 */
    @JvmStatic
    fun openTask(activity: Activity, mediaUserId: String, itemId: Long, taskId: Long) {
        open(
            activity,
            WSLOpenRequest(mediaUserId = mediaUserId, itemId = itemId, taskId = taskId, scene = WSLScene.TASK),
        )
    }

    /** 打开「我的」 */
    @JvmStatic
    fun openMine(activity: Activity) {
        open(activity, WSLOpenRequest(scene = WSLScene.MINE))
    }

    /**
     * 一步初始化、写入用户与设备标识并打开任务大厅。
     */
    @JvmStatic
    fun start(activity: Activity, config: WSLConfig) {
        // Trimmed, so " u1 " becomes "u1" and an all-blank value becomes null.
        val mediaUserId = config.mediaUserId?.trim().takeIf { !it.isNullOrEmpty() }
        init(activity, config)
        // Written even when null, so start clears any ID set earlier through setMediaUserId.
        SdkContext.cachedMediaUserId = mediaUserId
        // A null config value keeps the cached OAID or IMEI; a blank one clears it.
        config.oaid?.let { SdkContext.cachedOaid = it.trim().takeIf { it.isNotEmpty() } }
        config.imei?.let { SdkContext.cachedImei = it.trim().takeIf { it.isNotEmpty() } }
        openTaskHall(activity)
    }

    /** 设置媒体用户 ID（宿主登录成功后调用，随后可调用 open），链式调用 */
    @JvmStatic
    fun setMediaUserId(mediaUserId: String?): WSLTaskSDK {
        // Blank input stores null, which makes open fall back to config values.
        SdkContext.cachedMediaUserId = mediaUserId?.trim()?.takeIf { it.isNotEmpty() }
        return this
    }

    /** 设置 OAID（oaid 与 imei 至少填一项），链式调用 */
    @JvmStatic
    fun setOaid(oaid: String?): WSLTaskSDK {
        SdkContext.cachedOaid = oaid?.trim()?.takeIf { it.isNotEmpty() }
        return this
    }

    /** 设置 IMEI（oaid 与 imei 至少填一项），链式调用 */
    @JvmStatic
    fun setImei(imei: String?): WSLTaskSDK {
        SdkContext.cachedImei = imei?.trim()?.takeIf { it.isNotEmpty() }
        return this
    }

    /**
     * 一次性设置设备标识（oaid + imei），减少宿主多次调用。
     * oaid、imei 至少有一个有效值；均无时 open 会上报 18015。
     */
    @JvmStatic
    @JvmOverloads
    fun setDeviceIdentifier(oaid: String?, imei: String? = null): WSLTaskSDK {
        // Unlike setOaid and setImei, a null argument leaves the cached value untouched; only
        // blank strings clear it.
        oaid?.let { SdkContext.cachedOaid = it.trim().takeIf { it.isNotEmpty() } }
        imei?.let { SdkContext.cachedImei = it.trim().takeIf { it.isNotEmpty() } }
        return this
    }

    /** 设置运行时扩展参数（整体替换，忽略空白 key），链式调用 */
    @JvmStatic
    fun setExtra(extra: Map<String, String>?): WSLTaskSDK {
        // Replaces the whole map; null gives an empty map, and {" ": "x", "k": "v"} keeps only k.
        SdkContext.extras = extra?.filterKeys { it.isNotBlank() }.orEmpty()
        return this
    }
}
