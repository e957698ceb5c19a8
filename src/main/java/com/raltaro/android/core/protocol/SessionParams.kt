/*
 * Serializable parameter object naming one session by its required string ID.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SessionParams(
    val sessionId: String,
)
