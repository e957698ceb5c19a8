package com.raltaro.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.raltaro.android";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10;

  public static final String VERSION_NAME = "0.1.4";

  public static final String UMENG_MESSAGE_SECRET = "";
}
