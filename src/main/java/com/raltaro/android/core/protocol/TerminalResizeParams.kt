/*
 * Serializable payload giving a leased session's new terminal width and height.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TerminalResizeParams(
    val sessionId: String,
    val leaseId: String,
    val columns: Int,
    val rows: Int,
)
