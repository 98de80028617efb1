/*
 * Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager (plain): the splash theme
 * (the activity's manifest theme) shows while the activity starts, then the app theme "AppTheme"
 * is set on the activity before its views are created.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    val appTheme = activity.resources.getIdentifier("AppTheme", "style", activity.packageName)
    if (appTheme != 0) activity.setTheme(appTheme)
  }
}
