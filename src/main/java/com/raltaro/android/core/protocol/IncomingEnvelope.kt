package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Loose, generic envelope for any incoming message. `type` is a plain string and
 * every field has a default, so messages missing fields still parse.
 */
@Serializable
data class IncomingEnvelope(
    val schemaVersion: Int = MessageTypes.SCHEMA_VERSION,
    val type: String = "",
    val requestId: String? = null,
    val eventId: String? = null,
    val hostId: String? = null,
    val deviceId: String? = null,
    val sessionId: String = "",
    val subscriptionId: String = "",
    val sequence: Long = 0,
    val data: String? = null,
    val enc: String? = null,
    val payload: JsonElement? = null,
    val result: JsonElement? = null,
    val error: JsonElement? = null,
    val permissions: List<String>? = null,
    val createdAtMs: Long = 0,
)
