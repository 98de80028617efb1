/*
 * Hosts the React Native root component "main" in an Android activity. The default delegate is
 * wrapped in the Expo delegate wrapper, and the splash screen is registered before the activity is
 * created. On Android 11 and lower, back presses send the task to the background instead of
 * finishing it.
 */
package com.jalnodor.diandian

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
    /**
     * Splash registration has to run before super.onCreate so that it is attached to this activity
     * before creation proceeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 注册开屏。
        SplashScreenManager.registerOnActivity(this)
        // 传入 null，不恢复已保存的实例状态。
        super.onCreate(null)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ){})

  /**
   * On API R (30) and below, moveTaskToBack keeps the activity alive in the background. The
   * default back handling runs only if the move fails. Newer versions always use the default
   * handling.
   */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
