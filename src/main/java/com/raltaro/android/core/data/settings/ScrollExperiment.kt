package com.raltaro.android.core.data.settings

/** How drags in the terminal's alternate buffer reach the Mac; stored by name. */
enum class ScrollExperiment {
    /** Drags are not sent. */
    OFF,

    /** Drags go to the Mac as terminal.scroll requests (the default). */
    REMOTE_SCROLL,
}
