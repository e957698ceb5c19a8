/*
 * Serializable wrapper that holds exactly one session object under the session field.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SessionMutationResult(
    val session: RemoteTerminalSession,
)
