/*
 * Stand-in for React Native's com.facebook.react.ReactActivity (its JS engine needs native
 * libraries the JVM can't load). An AppCompatActivity whose onCreate runs the delegate from
 * createReactActivityDelegate(); a back press, which JS would leave unhandled here, reaches
 * invokeDefaultOnBackPressed(), whose default finishes the activity as React Native's does.
 * Written in Java, as React Native's is, so Kotlin callers see getMainComponentName() as the
 * property mainComponentName.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
  private ReactActivityDelegate delegate;

  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (!delegate.onBackPressed()) invokeDefaultOnBackPressed();
      }
    });
  }

  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
