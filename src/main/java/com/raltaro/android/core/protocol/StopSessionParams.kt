/*
 * Serializable parameters naming the session to stop; confirmed defaults to true when omitted.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StopSessionParams(
    val sessionId: String,
    val confirmed: Boolean = true,
)
