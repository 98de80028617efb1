/*
 * Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper: hands each call to the wrapped
 * React Native delegate (Expo's lifecycle listeners are not part of this host).
 */
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
