/*
 * Serializable request envelope whose schemaVersion defaults to the shared MessageTypes constant.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Params stay raw JSON, so one envelope can carry any parameter shape.
 */
@Serializable
data class RpcRequest(
    val schemaVersion: Int = MessageTypes.SCHEMA_VERSION,
    val type: String,
    val requestId: String,
    val params: JsonElement,
)
