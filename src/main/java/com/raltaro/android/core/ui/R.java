package com.raltaro.android.core.ui;

public final class R {
  private R() {}
}
