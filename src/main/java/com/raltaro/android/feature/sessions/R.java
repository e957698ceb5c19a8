package com.raltaro.android.feature.sessions;

public final class R {
  private R() {}
}
