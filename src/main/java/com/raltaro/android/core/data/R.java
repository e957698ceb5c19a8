package com.raltaro.android.core.data;

public final class R {
    public static final class drawable {
        public static int ic_raltaro_notification = 2131165302;

        private drawable() {}
    }
    private R() {}
}
