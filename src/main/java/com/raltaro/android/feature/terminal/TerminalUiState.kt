/*
 * Terminal screen states; ReadOnly and Failed each carry a text reason, the others hold no data.
 */
package com.raltaro.android.feature.terminal

sealed interface TerminalUiState {
    data object Idle : TerminalUiState
    data object Connecting : TerminalUiState
    data object Streaming : TerminalUiState
    data class ReadOnly(val reason: String) : TerminalUiState
    data class Failed(val reason: String) : TerminalUiState
}
