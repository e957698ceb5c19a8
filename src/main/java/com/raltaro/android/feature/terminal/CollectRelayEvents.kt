/*
 * Forwards each relay event to the controller until collection ends.
 */
package com.raltaro.android.feature.terminal

internal suspend fun collectRelayEvents(controller: TerminalController) {
    controller.relay.events.collect { controller.onRelayEvent(it) }
}
