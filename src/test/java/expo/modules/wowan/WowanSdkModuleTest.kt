/*
 * Tests the module's getDevice, openTask and close calls under Robolectric, feeding device ids
 * through the ANDROID_ID and oaid secure settings. openTask is expected to start DetailActivity,
 * which openDetail then builds from the started Intent. The page's WebView is reached through the
 * static DetailActivity.mWebViewSingleInstance. The After hook clears that static so it cannot
 * leak into the next test. Input checks are expected to settle synchronously, while device lookups
 * settle only after the main looper is idled.
 */
package expo.modules.wowan

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.ModuleHolder
import jfq.wowan.com.myapplication.DetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WowanSdkModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = ModuleHolder(WowanSdkModule(), app, host)
  /**
   * An https detail URL; the non-https test derives its URL by swapping this scheme.
   */
  private val url = "https://m.playmy.cn/view/detail.html?adid=7&uid=u1"
  private val task = mapOf("consent" to true, "owner" to "u1", "channelId" to "42", "detailUrl" to url)

  @After fun dropWebView() { DetailActivity.mWebViewSingleInstance = null }

  private fun device(androidId: String, oaid: String?) {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    Settings.Secure.putString(app.contentResolver, "oaid", oaid)
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Plays Android's part: creates the detail page the module asked for. */
  private fun openDetail() = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup()

  @Test fun getDeviceResolvesAndroidIdAndOaid() {
    device("0123456789abcdef", " oa-1D ")
    val promise = module.callAsync("getDevice", "u1", true)
    idle()
    // Expected: the OAID with its spaces trimmed, the ANDROID_ID as stored and osVersion from
    // Build.VERSION.RELEASE.
    assertEquals(mapOf("deviceId" to "0123456789abcdef", "oaid" to "oa-1D", "osVersion" to android.os.Build.VERSION.RELEASE), promise.value)
  }

  @Test fun getDeviceRejectsZeroAndroidId() {
    device("0000000000000000", "oa-1")
    val promise = module.callAsync("getDevice", "u1", true)
    // Checked without idling the looper, so this rejection must happen synchronously.
    assertEquals("ERR_WOWAN_DEVICE", promise.code)
  }

  @Test fun getDeviceRejectsMissingOaid() {
    device("0123456789abcdef", null)
    val promise = module.callAsync("getDevice", "u1", true)
    idle()
    // With no OAID stored, the rejection only appears after idling, so it comes from the
    // asynchronous lookup.
    assertEquals("ERR_WOWAN_OAID", promise.code)
  }

  @Test fun openTaskShowsDetailAndResolvesWhenClosed() {
    val promise = module.callAsync("openTask", task)
    val detail = openDetail()
    val webView = DetailActivity.mWebViewSingleInstance!!
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    // Showing the page leaves the promise pending. Destroying it resolves the promise with no
    // looper idle needed.
    assertFalse(promise.isSettled)
    detail.pause().stop().destroy()
    assertTrue(promise.isResolved)
  }

  @Test fun openTaskRejectsNonHttpsDetailUrl() {
    val promise = module.callAsync("openTask", task + ("detailUrl" to url.replace("https", "http")))
    assertEquals("ERR_WOWAN_OPEN", promise.code)
    // A rejected URL must not start any activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun openTaskTimesOutWithoutDetailPage() {
    val promise = module.callAsync("openTask", task)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    assertEquals("我玩任务打开超时，请重试", promise.message)
    // A new openTask after the timeout stays pending instead of being refused, so the timeout must
    // have ended the earlier session.
    assertTrue(module.callAsync("openTask", task).isSettled.not())
  }

  @Test fun closeCancelsLookupAndEndsSessionAndPage() {
    device("0123456789abcdef", "oa-1")
    val open = module.callAsync("openTask", task)
    val detail = openDetail().get()
    val lookup = module.callAsync("getDevice", "u1", true)
    // One close for owner u1 must end all three: reject the lookup with the cancel message,
    // resolve openTask, finish the page and clear the shared WebView.
    module.callAsync("close", "u1")
    idle()
    assertEquals("已取消获取设备标识", lookup.message)
    assertTrue(open.isResolved)
    assertTrue(detail.isFinishing)
    assertNull(DetailActivity.mWebViewSingleInstance)
  }
}
