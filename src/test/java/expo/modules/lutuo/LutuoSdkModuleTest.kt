/*
 * Runs the module's openHall, openTask, openMine and closeHall calls end to end against a
 * TaskBackend, with the SDK's page created by Robolectric. open writes the current apiBase into
 * the app's API_BASE meta-data before each call, so a test can repoint it first, as the timeout
 * test does. page then waits for the started Intent and builds WSLWebActivity from it. loadedUrl
 * finds that page's WebView and waits for its first load. Each open promise is expected to resolve
 * once its page goes away, whether by destroying it, by closeHall or by destroying the module.
 */
package expo.modules.lutuo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.RecordingPromise
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.TaskBackend

/** DiandianLutuoSdk's open calls, run through WSLTaskSDK against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class LutuoSdkModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = TaskBackend()
  /**
   * A var so the timeout test can point it at a silent socket. Media key-1 is registered so the
   * default appKey in options is known to the backend.
   */
  private var apiBase = backend.start().also { backend.addMedia("key-1") }
  private val module = ModuleHolder(LutuoSdkModule(), app, Robolectric.buildActivity(Activity::class.java).setup().get())

  @After fun stop() = backend.stop()

  private fun options(appKey: String = "key-1", itemId: String = "", taskId: String = "") = mapOf(
    "consent" to true, "owner" to "o1", "userId" to "u1", "mediaId" to "1001", "appKey" to appKey,
    "registeredPackage" to app.packageName, "oaid" to "oaid-1", "itemId" to itemId, "taskId" to taskId,
  )

  private fun open(function: String, options: Map<String, Any?>): RecordingPromise {
    // Replaces the application's meta-data in the shadow package manager on every call, so each
    // open sees the apiBase of that moment.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("com.soltavio.wsl.sdk.API_BASE", apiBase) }
    return module.callAsync(function, options)
  }

  /** Plays Android's part: waits for the SDK page to be started, then creates it. */
  private fun page(promise: RecordingPromise): ActivityController<WSLWebActivity>? {
    var started: Intent? = null
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      started = shadowOf(app).nextStartedActivity
      // Returns a created page as soon as a start is seen. Returns null when the promise settled
      // first, as with an SDK rejection. After 500 rounds of 10 ms, about five seconds, it also
      // returns null.
      if (started != null || promise.isSettled) return started?.let { Robolectric.buildActivity(WSLWebActivity::class.java, it).setup() }
      Thread.sleep(10)
    }
    return null
  }

  private fun loadedUrl(page: WSLWebActivity): String {
    // Breadth-first walk: each generation is the children of every ViewGroup in the previous one,
    // ending when a generation is empty. first() throws if the page holds no WebView.
    val webView = generateSequence(listOf(page.window.decorView)) { views ->
      views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() }
    }.flatten().filterIsInstance<WebView>().first()
    // Waits up to about five seconds for a recorded load. The empty string returned otherwise
    // makes the callers' endsWith assertions fail.
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(webView).lastLoadedUrl?.let { return it }; Thread.sleep(10) }
    return ""
  }

  @Test fun openHallResolvesWhenThePageIsClosed() {
    val promise = open("openHall", options())
    val page = page(promise)!!
    assertTrue(loadedUrl(page.get()).endsWith("#/hall"))
    // Destroying the page is the close here. The promise is checked only after the looper has run.
    page.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(promise.isResolved)
  }

  @Test fun openTaskAndOpenMineOpenTheirRoutes() {
    val task = open("openTask", options(itemId = "5", taskId = "9"))
    assertTrue(loadedUrl(page(task)!!.get()).endsWith("#/tasks/5?taskId=9"))
    // Closes the task page for owner o1 before openMine is tried.
    module.callAsync("closeHall", "o1"); shadowOf(Looper.getMainLooper()).idle()
    assertTrue(task.isResolved)
    val mine = open("openMine", options())
    assertTrue(loadedUrl(page(mine)!!.get()).endsWith("#/mine"))
  }

  @Test fun sdkErrorRejectsWithItsCodeInTheMessage() {
    // unknown-key was never added to the backend, so no page may start. The rejection must carry
    // 18001 inside its message.
    val promise = open("openHall", options(appKey = "unknown-key"))
    assertEquals(null, page(promise))
    assertEquals("ERR_LUTUO_SDK", promise.code)
    assertTrue(promise.message!!.contains("18001"))
  }

  @Test fun noPageWithinThirtySecondsTimesOut() {
    // A loopback socket that is bound but never read from, so requests sent to it get no reply.
    // Thirty simulated seconds on the looper must then trip the module's open timeout.
    ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { silent ->
      apiBase = "http://127.0.0.1:${silent.localPort}/"
      val promise = open("openHall", options())
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
      assertEquals("ERR_LUTUO_TIMEOUT", promise.code)
    }
  }

  @Test fun closeHallFinishesThePageAndDestroyCompletesWhatIsPending() {
    val hall = open("openHall", options())
    val page = page(hall)!!.get()
    module.callAsync("closeHall", "o1"); shadowOf(Looper.getMainLooper()).idle()
    assertTrue(page.isFinishing && hall.isResolved)
    val next = open("openHall", options())
    val nextPage = page(next)!!.get()
    module.destroy(); shadowOf(Looper.getMainLooper()).idle()
    // settleCount pins that next settled exactly once when the module is destroyed with its page
    // still open.
    assertTrue(nextPage.isFinishing && next.isResolved && next.settleCount == 1)
  }
}
