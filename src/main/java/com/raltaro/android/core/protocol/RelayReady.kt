package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/**
 * Relay-ready payload, where both fields have defaults so that missing keys still decode.
 */
@Serializable
data class RelayReady(
    val type: String = "",
    val permissions: List<String>? = null,
)
