/*
 * Exposes an Expo module to JavaScript that fetches the device advertising identifier and opens
 * the WSLTaskSDK task hall, a single task detail, or the personal page. Every entry point runs on
 * the main queue, and SDK callbacks, timeouts and destruction are re-posted through `main`, so
 * `session`, `oaidOwner` and `cancelOaid` are only read and written on the main thread. The
 * expected order is `getOaid` first, whose result is passed back as `options.oaid` to an open
 * call. Each open creates a `HallSession` that holds the promise until an SDK callback, the SDK
 * web activity's destruction, `closeHall` or a 30-second timeout settles it once.
 */
package expo.modules.lutuo

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.soltavio.wsl.sdk.WSLCallback
import com.soltavio.wsl.sdk.WSLConfig
import com.soltavio.wsl.sdk.WSLTaskSDK
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class LutuoSdkModule : Module() {
  // Only one hall/detail session can be open at a time; `session` enforces that.
  // A pending OAID request is tracked by its owner so that `closeHall` can cancel it.
  private val main = Handler(Looper.getMainLooper())
  private var session: HallSession? = null
  /**
   * Non-null only while a `getOaid` request is outstanding; both result callbacks reset it to
   * null.
   */
  private var oaidOwner: String? = null
  private var cancelOaid: (() -> Unit)? = null

  override fun definition() = ModuleDefinition {
    Name("DiandianLutuoSdk")

    // Resolves with the value the success callback of `LutuoDeviceId.getOaid` receives.
    AsyncFunction("getOaid") { owner: String, consent: Boolean, packageName: String, promise: Promise ->
      requestOaid(owner, consent, packageName, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openHall") { options: HallOptions, promise: Promise ->
      try {
        // The `check` and `error` calls in `startDestination` throw `IllegalStateException`, whose
        // message becomes the rejection text; the fallback text is used only when the message is
        // null.
        startDestination(options, promise, Destination.HALL)
      } catch (error: Exception) {
        promise.reject("ERR_LUTUO_OPEN", error.message ?: "任务大厅打开失败", error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openTask") { options: HallOptions, promise: Promise ->
      try {
        startDestination(options, promise, Destination.TASK)
      } catch (error: Exception) {
        promise.reject("ERR_LUTUO_OPEN", error.message ?: "任务详情打开失败", error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openMine") { options: HallOptions, promise: Promise ->
      try {
        startDestination(options, promise, Destination.MINE)
      } catch (error: Exception) {
        promise.reject("ERR_LUTUO_OPEN", error.message ?: "个人中心打开失败", error)
      }
    }.runOnQueue(Queues.MAIN)

    // Takes no promise, so the call resolves as soon as the block returns; an owner that matches
    // neither the pending request nor the session changes nothing.
    AsyncFunction("closeHall") { owner: String ->
      // If an OAID request for this owner is pending, cancel it. If a hall/detail session is open
      // for this owner, complete it (finishes the SDK UI and resolves the pending promise).
      if (oaidOwner == owner) cancelOaid?.invoke()
      session?.takeIf { it.owner == owner }?.complete()
    }.runOnQueue(Queues.MAIN)

    // Runs when the module is destroyed: cancels a pending OAID request and completes any open
    // session, finishing the SDK activities.
    OnDestroy {
      // Posting keeps these field reads on the main thread, like every other access.
      main.post {
        cancelOaid?.invoke()
        session?.complete()
      }
    }
  }

  private fun requestOaid(owner: String, consent: Boolean, packageName: String, promise: Promise) {
    val context = appContext.reactContext
    // The checks run in this order and the first failure rejects, so a call without consent is
    // refused even when the context is also missing.
    if (!consent) {
      promise.reject("ERR_CONSENT_REQUIRED", "请先同意任务服务的数据使用说明", null)
      return
    }
    if (context == null) {
      promise.reject("ERR_CONTEXT_LOST", "请返回后重新进入任务大厅", null)
      return
    }
    if (context.packageName != packageName) {
      promise.reject("ERR_LUTUO_PACKAGE", "当前客户端暂不支持任务服务，请安装正式版", null)
      return
    }
    if (owner.isBlank()) {
      promise.reject("ERR_LUTUO_LOGIN", "登录信息已失效，请重新登录", null)
      return
    }
    // Block re-entry while an OAID request is pending or while a hall/detail is open, and remember
    // which owner is fetching so closeHall can cancel it.
    if (oaidOwner != null || session != null) {
      promise.reject("ERR_LUTUO_BUSY", "任务大厅正在打开，请勿重复进入", null)
      return
    }
    oaidOwner = owner
    cancelOaid = LutuoDeviceId.getOaid(context, {
      oaidOwner = null
      cancelOaid = null
      promise.resolve(it)
    }, {
      oaidOwner = null
      cancelOaid = null
      promise.reject(
        "ERR_OAID_UNAVAILABLE",
        "暂时无法获取设备广告标识，请确认系统广告标识服务或 Google Play 服务可用后重试",
        it,
      )
    })
  }

  private fun startDestination(options: HallOptions, promise: Promise, destination: Destination) {
    // Any failed check throws before a session exists, so nothing is registered and the caller's
    // catch rejects the promise.
    check(session == null) { "任务大厅正在打开，请勿重复进入" }
    check(options.consent) { "请先同意任务服务的数据使用说明" }
    check(options.owner.isNotBlank()) { "登录信息已失效，请重新登录" }
    // The user id must be 1 to 64 ASCII letters or digits: "abc123" passes, while "user-1" and ""
    // fail.
    check(options.userId.matches(Regex("^[A-Za-z0-9]{1,64}$"))) { "登录信息已失效，请重新登录" }
    if (listOf(options.mediaId, options.appKey, options.registeredPackage)
        .any { it.isBlank() || it.startsWith("REPLACE_") }
    ) {
      error("任务大厅暂未开放")
    }
    check(LutuoDeviceId.isValidIdentifier(options.oaid)) { "暂时无法获取设备广告标识，请稍后重试" }
    val activity = appContext.currentActivity
    check(activity != null && !activity.isFinishing && !activity.isDestroyed) { "请返回后重新进入任务大厅" }
    check(activity.packageName == options.registeredPackage) { "当前安装包与任务服务登记的包名不一致" }
    // `toLongOrNull` gives null for "", "4.2" or out-of-range text; only TASK needs the ids, so
    // HALL and MINE ignore bad values.
    val itemId = options.itemId.toLongOrNull()
    val taskId = options.taskId.toLongOrNull()
    // For example, item "5" with task "0" is rejected because both ids must be greater than zero.
    check(destination != Destination.TASK || (itemId != null && itemId > 0L && taskId != null && taskId > 0L)) {
      "任务信息无效，请刷新列表后重试"
    }
    // The session is not stored in `session` until after the config is built, so a throw while
    // building it leaves the module idle.
    val current = HallSession(options.owner, activity.application, promise)
    val callback = object : WSLCallback {
      // Settle the session on the main thread.
      override fun onOpen() {
        main.post { current.opened() }
      }
      override fun onClose() {
        main.post { current.complete() }
      }
      override fun onError(code: Int, message: String) {
        main.post {
          // The SDK error code is embedded in the message so it reaches JavaScript.
          current.complete("ERR_LUTUO_SDK", "任务大厅暂时无法打开（$code），请稍后重试")
        }
      }
      override fun onNeedHostLogin() {
        main.post {
          current.complete("ERR_LUTUO_LOGIN", "登录信息已失效，请重新登录")
        }
      }
      // The activity-taking variant is routed to the same handling as the no-argument one.
      override fun onNeedHostLogin(activity: Activity) = onNeedHostLogin()
    }
    // A null `versionName` becomes "".
    val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
    val config = WSLConfig.Builder()
      .mediaId(options.mediaId)
      .appKey(options.appKey)
      .mediaUserId(options.userId)
      .oaid(options.oaid)
      .showWallet(options.showWallet)
      .themeColor(options.themeColor)
      .hostAppVersion(version)
      .callback(callback)
      .build()
    // The session is stored and `watch()` runs before the SDK starts, so activities created during
    // start are recorded and stop the timeout.
    session = current
    current.watch()
    try {
      if (destination == Destination.HALL) {
        WSLTaskSDK.start(activity, config)
      } else {
        // For TASK and MINE the SDK is initialised, and the user and device identifiers are then
        // set explicitly before the page opens.
        WSLTaskSDK.init(activity, config)
        WSLTaskSDK.setMediaUserId(options.userId)
        WSLTaskSDK.setOaid(options.oaid)
        WSLTaskSDK.setImei(null)
        if (destination == Destination.MINE) WSLTaskSDK.openMine(activity)
        else WSLTaskSDK.openTask(activity, itemId!!, taskId!!)
      }
    } catch (error: Exception) {
      // `complete` settles the promise and unregisters the callbacks; the exception is not
      // rethrown, so the outer catch cannot reject a second time.
      current.complete("ERR_LUTUO_OPEN", "任务大厅打开失败，请稍后重试")
    }
  }

  private enum class Destination { HALL, TASK, MINE }

  // Tracks the SDK's activities so they can be finished when the session completes; the session
  // is settled by WSLTaskSDK callbacks, by the SDK's web activity being destroyed, or by the timeout.
  private inner class HallSession(
    val owner: String,
    private val application: Application,
    private val promise: Promise,
  ) : Application.ActivityLifecycleCallbacks {
    /**
     * Weak references avoid holding SDK activities after they are gone.
     */
    private val activities = mutableListOf<WeakReference<Activity>>()
    private val timeout = Runnable {
      complete("ERR_LUTUO_TIMEOUT", "任务大厅打开超时，请重试")
    }

    fun watch() {
      application.registerActivityLifecycleCallbacks(this)
      // The 30,000 ms timeout is removed by `opened()` once the SDK reports opening or one of its
      // activities is created.
      main.postDelayed(timeout, 30_000)
    }

    fun opened() {
      // The identity check makes a stale session's callback a no-op.
      if (session === this) main.removeCallbacks(timeout)
    }

    fun complete(code: String? = null, message: String? = null) {
      // This guard makes completion idempotent: once `session` is cleared or replaced, later
      // callbacks for this session do nothing, so the promise settles exactly once.
      if (session !== this) return
      session = null
      main.removeCallbacks(timeout)
      application.unregisterActivityLifecycleCallbacks(this)
      // References whose activity has been collected are skipped, and activities that are already
      // finishing are left alone.
      activities.mapNotNull { it.get() }.forEach { if (!it.isFinishing) it.finish() }
      activities.clear()
      // Clear device identifiers from the SDK on close.
      WSLTaskSDK.setMediaUserId(null)
      WSLTaskSDK.setOaid(null)
      WSLTaskSDK.setImei(null)
      // A normal close resolves with no value, and any code turns into a rejection.
      if (code == null) promise.resolve()
      else promise.reject(code, message, null)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
      // Any activity whose class is in the SDK package counts as the SDK having opened.
      if (activity.javaClass.name.startsWith("com.soltavio.wsl.sdk.")) {
        activities.add(WeakReference(activity))
        opened()
      }
    }

    override fun onActivityDestroyed(activity: Activity) {
      // Cleared references are pruned together with the destroyed activity.
      activities.removeAll { it.get() == null || it.get() === activity }
      // Recreation for a configuration change is not treated as the user closing the web page.
      if (activity.javaClass.name == "com.soltavio.wsl.sdk.internal.web.WSLWebActivity" &&
        !activity.isChangingConfigurations) complete()
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
  }
}
