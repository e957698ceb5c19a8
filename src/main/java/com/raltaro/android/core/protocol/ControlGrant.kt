/*
 * Serializable grant holding a lease identifier and its expiry in milliseconds.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding requires each one.
 */
@Serializable
data class ControlGrant(val leaseId: String, val expiresAtMs: Long)
