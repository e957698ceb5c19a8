/*
 * Holds a serializable device registration and derives two relay endpoints from its stored URL;
 * each returns null when that URL fails to parse or has an unsupported scheme.
 */
package com.raltaro.android.core.protocol

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistration(
    val relayUrl: String,
    val hostId: String,
    val deviceId: String,
    val permissions: List<String> = emptyList(),
) {
    @Throws(URISyntaxException::class)
    fun deviceWebSocketUrl(): String? {
        val uri = runCatching { URI(relayUrl) }.getOrNull() ?: return null
        if (uri.scheme != "ws" && uri.scheme != "wss") return null
        // Keeps scheme, host and port (a port of -1 writes none) but drops any path, query and
        // fragment for the fixed device path.
        return URI(uri.scheme, null, uri.host, uri.port, "/v1/device", null, null).toString()
    }

    fun relayHttpBaseUrl(): String? {
        val uri = runCatching { URI(relayUrl) }.getOrNull() ?: return null
        // Maps wss to https and ws to http, while http and https pass through unchanged.
        val scheme = when (uri.scheme) {
            "ws" -> "http"
            "wss" -> "https"
            "http", "https" -> uri.scheme
            else -> return null
        }
        return URI(scheme, null, uri.host, uri.port, "", null, null).toString().removeSuffix("/")
    }
}
