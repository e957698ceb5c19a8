/*
 * Serializable parameters naming the session to control; takeover is false when the payload omits
 * it.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AcquireControlParams(
    val sessionId: String,
    val takeover: Boolean = false,
)
