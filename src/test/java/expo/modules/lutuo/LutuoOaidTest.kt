/*
 * Drives the module's getOaid, closeHall, openHall and openTask calls through a ModuleHolder under
 * Robolectric and checks how each promise settles. The device OAID is fed in through the secure
 * setting named oaid. Background results only arrive when settle idles the main looper between
 * short sleeps. Tests that need the lookup to hang call holdDeviceService first. That parks a task
 * on LutuoDeviceId's executor until the After hook counts down this test's latch, so the executor
 * is freed before the next test.
 */
package expo.modules.lutuo

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.RecordingPromise
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class LutuoOaidTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ModuleHolder(LutuoSdkModule(), app, Robolectric.buildActivity(Activity::class.java).setup().get())
  /**
   * Awaited by the task holdDeviceService parks. It is counted down after each test even when an
   * assertion failed.
   */
  private val release = CountDownLatch(1)

  @After fun releaseDeviceService() = release.countDown()

  private fun oaid(value: String?) = Settings.Secure.putString(app.contentResolver, "oaid", value)

  private fun getOaid(owner: String = "u1", consent: Boolean = true, pkg: String = app.packageName) =
    module.callAsync("getOaid", owner, consent, pkg)

  /** Waits for the background lookup, then runs what it posted to the main thread. */
  private fun settle(promise: RecordingPromise) {
    // Gives up after 200 rounds of 10 ms, about two seconds, without failing itself; the assertion
    // that follows then reports the unsettled promise.
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (promise.isSettled) return; Thread.sleep(10) }
  }

  /** Keeps the device service from answering: occupies LutuoDeviceId's lookup thread. */
  private fun holdDeviceService() {
    // Reads the private executor field by reflection, with LutuoDeviceId itself as the receiver
    // because it is a Kotlin object.
    val executor = LutuoDeviceId::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(LutuoDeviceId) as ExecutorService
    executor.execute { release.await() }
  }

  private fun causeCode(promise: RecordingPromise) = (promise.cause as CodedException).code

  @Test fun getOaidResolvesTrimmedDeviceOaid() {
    oaid(" a1b2-c3 ")
    val promise = getOaid()
    settle(promise)
    assertEquals("a1b2-c3", promise.value)
  }

  @Test fun getOaidChecksConsentThenPackageThenOwner() {
    // Each call breaks more than one rule, so the code returned shows the order: consent before
    // package, then package before owner. A lone space counts as no owner. No settle is used, so
    // these rejections are expected before any lookup starts.
    assertEquals("ERR_CONSENT_REQUIRED", getOaid(owner = "", consent = false, pkg = "other").code)
    assertEquals("ERR_LUTUO_PACKAGE", getOaid(owner = "", pkg = "com.example.other").code)
    assertEquals("ERR_LUTUO_LOGIN", getOaid(owner = " ").code)
  }

  @Test fun getOaidRejectsWhileBusy() {
    holdDeviceService()
    // The first lookup stays pending behind the held executor, so a second call from another owner
    // is expected to reject at once as busy.
    getOaid()
    assertEquals("ERR_LUTUO_BUSY", getOaid(owner = "u2").code)
  }

  @Test fun getOaidRejectsWhenDeviceOffersNone() {
    oaid("0000-0000")
    val promise = getOaid()
    settle(promise)
    assertEquals("ERR_OAID_UNAVAILABLE", promise.code)
    // The cause must be a CodedException carrying the same code as the promise.
    assertEquals("ERR_OAID_UNAVAILABLE", causeCode(promise))
  }

  @Test fun getOaidTimesOutAfterTenSeconds() {
    holdDeviceService()
    val promise = getOaid()
    // Advances the looper clock by exactly ten seconds while the lookup is still held, so the
    // timeout has to fire on the main thread at that mark.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals("ERR_OAID_TIMEOUT", causeCode(promise))
  }

  @Test fun closeHallCancelsPendingOaid() {
    holdDeviceService()
    val promise = getOaid()
    // closeHall resolves synchronously; the pending getOaid is only expected to be rejected after
    // the main looper is idled.
    assertEquals(true, module.callAsync("closeHall", "u1").isResolved)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("ERR_OAID_CANCELLED", causeCode(promise))
  }

  /**
   * Base options that pass the consent, owner and package checks; each test overrides one field
   * with +.
   */
  private val hall = mapOf(
    "consent" to true, "owner" to "u1", "userId" to "abc123", "mediaId" to "m1", "appKey" to "k1",
    "registeredPackage" to app.packageName, "oaid" to "a1b2",
  )

  @Test fun openRejectsPlaceholderMediaSettings() {
    // A placeholder appKey must be refused before anything opens, with the generic open code and
    // the message asserted below.
    val promise = module.callAsync("openHall", hall + ("appKey" to "REPLACE_WITH_APP_KEY"))
    assertEquals("ERR_LUTUO_OPEN", promise.code)
    assertEquals("任务大厅暂未开放", promise.message)
  }

  @Test fun openTaskNeedsPositiveItemAndTaskIds() {
    // itemId 5 is positive but taskId 0 is not, so one bad id is enough to reject; only the
    // message is checked.
    val promise = module.callAsync("openTask", hall + mapOf("itemId" to "5", "taskId" to "0"))
    assertEquals("任务信息无效，请刷新列表后重试", promise.message)
  }
}
