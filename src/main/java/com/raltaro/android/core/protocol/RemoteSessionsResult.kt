/*
 * Holds a list of remote terminal sessions and the time they were generated. `decode` builds it
 * from a parsed JSON tree by reading each field on its own, instead of decoding the whole object
 * in one step.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

@Serializable
data class RemoteSessionsResult(
    val sessions: List<RemoteTerminalSession> = emptyList(),
    val generatedAtMs: Long = 0L
) {
    companion object {
        // Lenient decoding: sessions that fail to decode are skipped, a missing or invalid timestamp becomes 0.
        fun decode(json: Json, element: JsonElement): RemoteSessionsResult {
            // Throws if the element is not a JSON object, so only the fields inside are treated
            // leniently.
            val obj = element.jsonObject
            val sessions = (obj["sessions"] as? JsonArray).orEmpty().mapNotNull { item ->
                runCatching { json.decodeFromJsonElement(RemoteTerminalSession.serializer(), item) }.getOrNull()
            }
            // Reads the content of a string or number alike, so "1700" and 1700 both give 1700,
            // while 1.5, true or null give 0.
            val generatedAtMs = (obj["generatedAtMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
            return RemoteSessionsResult(sessions = sessions, generatedAtMs = generatedAtMs)
        }
    }
}
