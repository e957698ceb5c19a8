package com.raltaro.android.feature.sessions

import androidx.compose.runtime.Composable

/** Cached composable lambdas that draw the sheet grabber. */
object SheetGrabberLambdas {
    /**
     * Held as a field so every composition reuses one lambda instance.
     */
    internal val sheetGrabber: @Composable () -> Unit = { SheetGrabber() }
}
