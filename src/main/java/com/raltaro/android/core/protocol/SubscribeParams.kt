/*
 * Serializable subscription request naming a session and its column and row counts; the optional
 * strings default to null.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SubscribeParams(
    val sessionId: String,
    val columns: Int,
    val rows: Int,
    val transport: String? = null,
    val nativeNonce: String? = null,
    val replacesSubscriptionId: String? = null,
)
