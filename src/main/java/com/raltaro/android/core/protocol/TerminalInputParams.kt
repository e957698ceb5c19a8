/*
 * Serializable holder of terminal input data with its session and lease identifiers; enc is
 * optional and defaults to null when absent.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TerminalInputParams(
    val sessionId: String,
    val leaseId: String,
    val data: String,
    val enc: String? = null,
)
