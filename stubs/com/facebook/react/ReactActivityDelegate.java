/*
 * Stand-in for React Native's com.facebook.react.ReactActivityDelegate. onCreate shows a plain
 * root view for the main component in place of the React root view (tagged with the component
 * name); JavaScript never handles a back press here.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable Activity activity;
  private final @Nullable String mainComponentName;

  public ReactActivityDelegate(@Nullable Activity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    if (activity == null || mainComponentName == null) return;
    FrameLayout root = new FrameLayout(activity);
    root.setTag(mainComponentName);
    activity.setContentView(root);
  }

  public boolean onBackPressed() {
    return false;
  }
}
