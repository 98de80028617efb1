/*
 * Bridges a task SDK into an Expo module, exposing a consent-gated device-identifier lookup, a
 * task-page opener and a close call, all run on the main queue. getDevice reads ANDROID_ID, then
 * waits up to 10 seconds for an OAID callback before settling its promise exactly once. openTask
 * validates its options, starts a TaskSession that watches the SDK's activities, then launches the
 * detail page; that session alone settles the promise when the page closes, times out or is
 * cancelled. close and OnDestroy cancel the pending lookup and the session, and stop downloads and
 * the shared WebView.
 */
package expo.modules.wowan

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import com.liulishuo.filedownloader.FileDownloader
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import jfq.wowan.com.myapplication.DetailActivity
import jfq.wowan.com.myapplication.PlayMeUtil

class WowanSdkModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Guards PlayMeUtil.init so it runs once per module instance, before the first openAdDetail or
   * teardown.
   */
  private var initialized = false
  /**
   * Only close() with this owner stops downloads and the page, so a different owner cannot tear
   * down another's work.
   */
  private var downloadOwner: String? = null
  /**
   * At most one task is open at a time; TaskSession.complete resets this to null.
   */
  private var session: TaskSession? = null
  /**
   * Set only while an OAID lookup is pending; both are cleared in finish.
   */
  private var cancelDevice: (() -> Unit)? = null
  private var pendingOwner: String? = null

  override fun definition() = ModuleDefinition {
    Name("DiandianWowanSdk")
    AsyncFunction("getDevice") { owner: String, consent: Boolean, promise: Promise -> getDevice(owner, consent, promise) }.runOnQueue(Queues.MAIN)
    AsyncFunction("openTask") { options: WowanTaskOptions, promise: Promise ->
      var next: TaskSession? = null
      var failure = "我玩任务打开失败，请刷新列表后重试"
      try {
        if (!options.consent || options.owner.isBlank()) throw IllegalStateException("请先同意隐私说明并登录")
        if (session != null) throw IllegalStateException("我玩任务正在打开，请勿重复进入")
        // The channel must be 1 to 19 digits with no leading zero: "42" passes, "0" and "042"
        // fail.
        if (!Regex("^[1-9][0-9]{0,18}$").matches(options.channelId)) throw IllegalStateException("我玩渠道未配置")
        val uri = Uri.parse(options.detailUrl)
        // Requires https, one fixed host, a non-blank query, no fragment and no backslash, with at
        // most 8192 characters.
        if (options.detailUrl.length > 8192 || uri.scheme != "https" || uri.encodedAuthority != "m.playmy.cn" || uri.fragment != null || uri.query.isNullOrBlank() || options.detailUrl.contains('\\')) {
          throw IllegalStateException("任务地址无效，请刷新列表")
        }
        val activity = appContext.currentActivity ?: throw IllegalStateException("请返回后重新进入任务大厅")
        if (activity.isFinishing || activity.isDestroyed) throw IllegalStateException("请返回后重新进入任务大厅")
        if (!initialized) { PlayMeUtil.init(activity.application); initialized = true }
        downloadOwner = options.owner
        val task = TaskSession(options.owner, activity.application, promise)
        next = task
        session = task
        // Registering callbacks before openAdDetail ensures the SDK's first activity is seen and
        // the 30-second timeout is cancelled.
        task.watch()
        PlayMeUtil.openAdDetail(activity, options.channelId, options.detailUrl)
        // Success returns here; the promise stays open until the session completes.
        return@AsyncFunction
      } catch (error: IllegalStateException) {
        // A check's own message is kept; a session created before the failure is completed with it
        failure = error.message ?: failure
      } catch (_: Exception) {
        // Any other error keeps the generic message below
      }
      // If the session was already registered, completing it unregisters its callbacks and rejects
      // the same promise once.
      if (next != null) next.complete(failure)
      else promise.reject("ERR_WOWAN_OPEN", failure, null)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("close") { owner: String ->
      if (pendingOwner == owner) cancelDevice?.invoke()
      session?.takeIf { it.owner == owner }?.complete(cancelled = true)
      if (downloadOwner == owner && initialized) { stopDownloadsAndPage(); downloadOwner = null }
    }.runOnQueue(Queues.MAIN)
    // Posting to the main handler runs teardown on the same thread as every other state change.
    OnDestroy { main.post { cancelDevice?.invoke(); session?.complete(cancelled = true); if (initialized) stopDownloadsAndPage() } }
  }

  private fun stopDownloadsAndPage() {
    FileDownloader.getImpl().pauseAll()
    // The SDK keeps one static WebView; detaching and destroying it, then nulling the field, lets
    // the next page start fresh.
    DetailActivity.mWebViewSingleInstance?.let { webView ->
      webView.stopLoading(); webView.removeJavascriptInterface("android"); (webView.parent as? ViewGroup)?.removeView(webView); webView.destroy()
    }
    DetailActivity.mWebViewSingleInstance = null
  }

  private fun getDevice(owner: String, consent: Boolean, promise: Promise) {
    val context = appContext.reactContext
    if (!consent || owner.isBlank() || context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.reject("ERR_WOWAN_DEVICE", "我玩任务需要同意隐私说明并使用 Android 10 及以上系统", null); return
    }
    if (pendingOwner != null) { promise.reject("ERR_WOWAN_BUSY", "正在获取设备标识，请稍后重试", null); return }
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    // ANDROID_ID must be exactly 16 hex characters and not all zeros.
    if (!Regex("^[a-fA-F0-9]{16}$").matches(deviceId) || deviceId.all { it == '0' }) {
      promise.reject("ERR_WOWAN_DEVICE", "设备未提供有效 Android ID", null); return
    }
    pendingOwner = owner
    // settled lets only the first of callback, error, timeout or cancel settle the promise; later
    // calls return at once.
    var settled = false
    lateinit var timeout: Runnable
    fun finish(raw: String?, cancelled: Boolean = false) {
      if (settled) return; settled = true; main.removeCallbacks(timeout); pendingOwner = null; cancelDevice = null
      val value = raw?.trim().orEmpty()
      // Values made only of zeros and dashes, such as "0000-0000", or "unknown"/"null" in any
      // case, are rejected as placeholders.
      if (!cancelled && Regex("^[A-Za-z0-9-]{1,128}$").matches(value) && !value.all { it == '0' || it == '-' } && !value.equals("unknown", true) && !value.equals("null", true)) {
        promise.resolve(mapOf("deviceId" to deviceId, "oaid" to value, "osVersion" to Build.VERSION.RELEASE))
      } else {
        promise.reject("ERR_WOWAN_OAID", if (cancelled) "已取消获取设备标识" else "未能获取有效广告标识，请确认系统广告标识服务或 Google Play 服务可用后重试", null)
      }
    }
    cancelDevice = { finish(null, true) }
    timeout = Runnable { finish(null) }
    main.postDelayed(timeout, 10_000)
    try {
      DeviceID.getOAID(context.applicationContext, object : IGetter {
        // The SDK callback thread is not fixed, so the result is handed to the main looper where
        // finish and its state live.
        override fun onOAIDGetComplete(value: String) { main.post { finish(value) } }
        override fun onOAIDGetError(error: Exception) { main.post { finish(null) } }
      })
    } catch (_: Exception) { finish(null) }
  }

  private inner class TaskSession(val owner: String, val application: Application, val promise: Promise) : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<WeakReference<Activity>>()
    private val timeout = Runnable { complete("我玩任务打开超时，请重试") }
    fun watch() { application.registerActivityLifecycleCallbacks(this); main.postDelayed(timeout, 30_000) }
    fun complete(error: String? = null, cancelled: Boolean = false) {
      // The identity check makes complete idempotent: a second call, or one from a replaced
      // session, does nothing.
      if (session !== this) return; session = null; main.removeCallbacks(timeout); application.unregisterActivityLifecycleCallbacks(this)
      if (cancelled && initialized) stopDownloadsAndPage()
      // Finishing tracked SDK activities returns the user to the app whatever ended the session.
      activities.mapNotNull { it.get() }.forEach { if (!it.isFinishing) it.finish() }; activities.clear()
      if (error == null) promise.resolve() else promise.reject("ERR_WOWAN_OPEN", error, null)
    }
    override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity.javaClass.name.startsWith("jfq.wowan.com.myapplication.")) { activities += WeakReference(activity); main.removeCallbacks(timeout) } }
    /**
     * A configuration change recreates the detail page, so only a real destroy of it resolves the
     * session.
     */
    override fun onActivityDestroyed(activity: Activity) { activities.removeAll { it.get() == null || it.get() === activity }; if (activity.javaClass.name == "jfq.wowan.com.myapplication.DetailActivity" && !activity.isChangingConfigurations) complete() }
    override fun onActivityStarted(activity: Activity) = Unit; override fun onActivityResumed(activity: Activity) = Unit; override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit; override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
  }
}
