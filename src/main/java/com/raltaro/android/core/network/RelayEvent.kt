/*
 * Defines relay push and connection events as one sealed type, so a `when` over them can cover
 * every case without an else branch.
 */
package com.raltaro.android.core.network

import com.raltaro.android.core.protocol.RemoteSessionsResult
import com.raltaro.android.core.protocol.RemoteTerminalSession

/** relay 推送/连接状态事件。 */
sealed interface RelayEvent {
    data class SessionsUpdated(val result: RemoteSessionsResult) : RelayEvent
    /**
     * Raw terminal bytes arrive with their subscription, session and sequence number. Because
     * `data` is a ByteArray, the generated equals compares it by reference, not content.
     */
    data class TerminalOutput(
        val subscriptionId: String,
        val sessionId: String,
        val sequence: Long,
        val data: ByteArray,
    ) : RelayEvent
    data class TerminalGap(val subscriptionId: String, val sequence: Long) : RelayEvent
    data class SessionChanged(val session: RemoteTerminalSession) : RelayEvent
    data object HostOnline : RelayEvent
    data object HostOffline : RelayEvent
    data class RelayErrorEvent(val message: String) : RelayEvent
    /**
     * The reason may be null.
     */
    data class ControlRevoked(val sessionId: String, val reason: String?) : RelayEvent
    data object DeviceRevoked : RelayEvent
    /** 连接已就绪。 */
    data object Ready : RelayEvent
}
