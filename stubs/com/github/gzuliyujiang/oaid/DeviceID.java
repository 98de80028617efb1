/*
 * Stand-in for the OAID library's com.github.gzuliyujiang.oaid.DeviceID (Android_CN_OAID), which
 * asks the device's advertising-identifier service. Here the device offers its identifier in the
 * system setting Settings.Secure "oaid" (a test or `adb shell settings put secure oaid <value>`
 * sets it); the getter is called on the caller's thread with that value, or with an error when
 * the setting is empty.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceID {
  /** The system setting (Settings.Secure) that holds the device's OAID. */
  public static final String SETTING_OAID = "oaid";

  private DeviceID() {}

  public static void getOAID(Context context, IGetter getter) {
    String oaid = Settings.Secure.getString(context.getContentResolver(), SETTING_OAID);
    if (TextUtils.isEmpty(oaid)) {
      getter.onOAIDGetError(new IllegalStateException("OAID unsupported: the device offers no advertising identifier"));
    } else {
      getter.onOAIDGetComplete(oaid);
    }
  }
}
