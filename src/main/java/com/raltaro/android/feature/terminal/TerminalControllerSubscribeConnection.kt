package com.raltaro.android.feature.terminal

import com.raltaro.android.core.network.ConnectionState
import kotlinx.coroutines.flow.first

/**
 * Skips every other state and returns the first Online or Unpaired one.
 */
private suspend fun TerminalController.subscribeConnection(): ConnectionState =
    relay.state.first { state -> state is ConnectionState.Online || state is ConnectionState.Unpaired }
