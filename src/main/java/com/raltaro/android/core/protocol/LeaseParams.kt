/*
 * Serializable pair of session and lease identifiers, both required when decoding.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LeaseParams(
    val sessionId: String,
    val leaseId: String,
)
