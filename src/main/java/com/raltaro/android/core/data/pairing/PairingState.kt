/*
 * Closed set of pairing states; every state except Failed is a singleton, and Failed carries a
 * message.
 */
package com.raltaro.android.core.data.pairing

sealed interface PairingState {
    data object Idle           : PairingState
    data object Claiming       : PairingState
    data object WaitingForHost : PairingState
    data object Paired         : PairingState
    data class  Failed(val message: String) : PairingState
}
