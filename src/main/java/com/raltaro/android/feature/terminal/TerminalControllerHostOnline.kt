package com.raltaro.android.feature.terminal

/**
 * Suspends until the flow completes or is cancelled; every online change is forwarded in order.
 */
private suspend fun TerminalController.collectHostOnline() {
    repository.hostOnline.collect { online -> onHostOnline(online) }
}
