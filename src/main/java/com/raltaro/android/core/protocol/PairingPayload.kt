/*
 * Turns a scanned pairing string into a validated PairingPayload, accepting either a compact JSON
 * object with single-letter keys or the full serialized form. decode wraps decodeUnsafe so that
 * any parsing failure surfaces as PairingException.InvalidPayload. Both forms pass through one
 * final check on type, schema version, offer id and claim secret.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class PairingPayload(
    val type: String = "codepilot-pairing",
    val schemaVersion: Int = 1,
    val relayUrl: String = "",
    val hostId: String = "",
    val offerId: String = "",
    val claimSecret: String = "",
    val expiresAtMs: Long = 0,
    val e2eeKey: String? = null,
    val hostName: String? = null,
) {
    /**
     * An expiry equal to the current time already counts as expired, and the default of 0 is
     * always expired.
     */
    val isExpired: Boolean
        get() = expiresAtMs <= System.currentTimeMillis()

    companion object {
        fun decode(json: Json, value: String): PairingPayload = try {
            decodeUnsafe(json, value)
        } catch (error: PairingException) {
            // Rethrown as-is so the general handler below does not catch it.
            throw error
        } catch (error: Exception) {
            throw PairingException.InvalidPayload
        }

        private fun decodeUnsafe(json: Json, value: String): PairingPayload {
            // Text that is not JSON, or JSON that is not an object, is rejected the same way.
            val element = runCatching { json.parseToJsonElement(value) }.getOrNull() ?: throw PairingException.InvalidPayload
            val objectValue = element as? JsonObject ?: throw PairingException.InvalidPayload
            // "th1" marks the compact form with single-letter keys; anything else is the full serialized form.
            val payload = if (objectValue["t"]?.jsonPrimitive?.contentOrNull == "th1") {
                val relay = objectValue["r"]?.jsonPrimitive?.contentOrNull ?: throw PairingException.InvalidPayload
                val hostId = objectValue["h"]?.jsonPrimitive?.contentOrNull ?: throw PairingException.InvalidPayload
                PairingPayload(
                    relayUrl = if (relay.contains("://")) relay else "wss://$relay/v1/host",
                    hostId = expandHostId(hostId),
                    offerId = objectValue["o"]?.jsonPrimitive?.contentOrNull ?: throw PairingException.InvalidPayload,
                    claimSecret = objectValue["c"]?.jsonPrimitive?.contentOrNull ?: throw PairingException.InvalidPayload,
                    expiresAtMs = objectValue["e"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: throw PairingException.InvalidPayload,
                    e2eeKey = objectValue["k"]?.jsonPrimitive?.contentOrNull,
                    hostName = objectValue["n"]?.jsonPrimitive?.contentOrNull,
                )
            } else {
                // Fields missing here take their defaults, which is why empty ids are checked
                // below.
                runCatching { json.decodeFromJsonElement(serializer(), element) }.getOrElse { throw PairingException.InvalidPayload }
            }
            // The compact form always gets the default type and version, so it fails here only on
            // an empty offer id or claim secret.
            if (payload.type != "codepilot-pairing" || payload.schemaVersion != 1 || payload.offerId.isEmpty() || payload.claimSecret.isEmpty()) {
                throw PairingException.InvalidPayload
            }
            return payload
        }

        // Restores the dashed 8-4-4-4-12 form of a 32-character host id.
        private fun expandHostId(value: String): String {
            val hex = value.replace("-", "")
            // Ids of any other length are returned unchanged, dashes included.
            if (hex.length != 32) return value
            // The ranges are end-exclusive, so range.last + 1 gives the substring end.
            return listOf(0 until 8, 8 until 12, 12 until 16, 16 until 20, 20 until 32)
                .joinToString("-") { range -> hex.substring(range.first, range.last + 1) }
        }
    }
}
