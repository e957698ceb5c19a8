/*
 * Routes terminal events through the controller handler that relay events use.
 */
package com.raltaro.android.feature.terminal

internal suspend fun collectTerminalEvents(controller: TerminalController) {
    controller.relay.terminalEvents.collect { controller.onRelayEvent(it) }
}
