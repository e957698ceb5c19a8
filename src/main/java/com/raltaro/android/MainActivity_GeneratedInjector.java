/*
 * Lets a component inject fields into MainActivity.
 */
package com.raltaro.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
