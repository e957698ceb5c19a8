package com.raltaro.android.feature.terminal

/**
 * Suspends until the flow completes or the caller is cancelled; each state is handled in order of
 * emission.
 */
private suspend fun TerminalController.collectConnectionState() {
    relay.state.collect { connectionState -> onConnectionState(connectionState) }
}
