/*
 * Robolectric tests of MainActivity, launched through the package's own launcher intent. One test
 * checks that the content root is tagged "main" and that the window background resolves to the
 * app's color once the splash is over. The other two check back handling: on API 30 the task moves
 * to the back, and on the default newer level the activity finishes. One test overwrites SDK_INT
 * by reflection, so the real value is captured when the class is built and written back after
 * every test.
 */
package com.jalnodor.diandian

import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sdk = Build.VERSION.SDK_INT

  /**
   * Puts back the SDK_INT captured at construction, so the forced level 30 cannot carry over into
   * later tests run in the same process.
   */
  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

  @Test fun launcherStartsMainWithAppThemeAfterSplash() {
    val activity = launch()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", root.tag)
    val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
    assertEquals(activity.getColor(com.jalnodor.diandian.aapt.R.color.windowBackground), background.data)
  }

  @Test fun backOnApi30MovesTaskToBack() {
    val activity = launch()
    // The level is forced only after launch. This test therefore relies on the back handler
    // reading SDK_INT at the moment back is pressed, not at setup.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    activity.onBackPressedDispatcher.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test fun backOnNewerApiFinishes() {
    val activity = launch()
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
