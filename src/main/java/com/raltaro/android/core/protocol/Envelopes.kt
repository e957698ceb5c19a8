/*
 * Turns an optional JSON error value into a RemoteError, decoding objects with protocolJson.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

internal fun JsonElement?.toRemoteError(): RemoteError? = when (this) {
    // JsonNull is itself a JsonPrimitive, so it must match here first.
    null, JsonNull -> null
    is JsonPrimitive -> RemoteError(code = "", message = content)
    is JsonObject -> protocolJson.decodeFromJsonElement<RemoteError>(this)
    else -> null
}
