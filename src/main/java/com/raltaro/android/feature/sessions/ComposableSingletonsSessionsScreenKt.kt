package com.raltaro.android.feature.sessions

import androidx.compose.runtime.Composable

/** Cached composable lambdas that draw the sheet grabber. */
object ComposableSingletonsSessionsScreenKt {
    /**
     * Held as a field so every composition reuses one lambda instance.
     */
    internal val lambda_1: @Composable () -> Unit = { SheetGrabber() }

    internal val lambda_2: @Composable () -> Unit = { SheetGrabber() }
}
