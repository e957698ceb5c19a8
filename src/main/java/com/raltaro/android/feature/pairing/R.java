package com.raltaro.android.feature.pairing;

public final class R {
  private R() {}
}
