/*
 * Serializable wrapper pairing an event type label with a session payload; type may be omitted.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SessionEventEnvelope(
    val type: String = "",
    val payload: RemoteTerminalSession,
)
