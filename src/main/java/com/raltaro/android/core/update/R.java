package com.raltaro.android.core.update;

public final class R {
  private R() {}
}
