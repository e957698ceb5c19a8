/*
 * Serializable request to scroll a leased session's terminal by some lines.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TerminalScrollParams(
    val sessionId: String,
    val leaseId: String,
    val direction: String,
    val lines: Int,
    val clientRequestId: String? = null,
)
