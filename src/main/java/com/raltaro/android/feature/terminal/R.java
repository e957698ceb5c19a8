package com.raltaro.android.feature.terminal;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_text_insert = 0x7f070077;
        private drawable() {}
    }
}
