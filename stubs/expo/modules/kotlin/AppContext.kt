/*
 * Stand-in for Expo's expo.modules.kotlin.AppContext: the React context and the current activity
 * a module sees. The host (ModuleHolder, or a test playing the Expo runtime) sets both.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context? = null, var currentActivity: Activity? = null)
