/*
 * Adapts the controller's connection-state handler into a FlowCollector, so it can be passed
 * directly to a flow's collect.
 */
package com.raltaro.android.feature.terminal

import com.raltaro.android.core.network.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val controller: TerminalController) :
    FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        controller.onConnectionState(value)
    }
}
