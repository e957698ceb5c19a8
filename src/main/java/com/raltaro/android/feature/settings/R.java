package com.raltaro.android.feature.settings;

public final class R {
    private R() {}
    public static final class drawable {
        public static int about_logo = 0x7f07004f;
        private drawable() {}
    }
}
