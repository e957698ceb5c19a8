/*
 * Models the client's connection as four states; only Offline carries a reason string.
 */
package com.raltaro.android.core.network

/** 连接状态。 */
sealed interface ConnectionState {
    data object Unpaired : ConnectionState
    data class Offline(val reason: String) : ConnectionState
    data object Connecting : ConnectionState
    data object Online : ConnectionState
}
