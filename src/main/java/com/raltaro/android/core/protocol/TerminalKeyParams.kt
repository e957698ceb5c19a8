/*
 * Serializable holder naming one key for a terminal session under a given lease.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TerminalKeyParams(
    val sessionId: String,
    val leaseId: String,
    val key: String,
)
