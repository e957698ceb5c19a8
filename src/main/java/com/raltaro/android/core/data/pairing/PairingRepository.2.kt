package com.raltaro.android.core.data.pairing

import com.raltaro.android.core.protocol.PairingException
import java.net.URI

/**
 * Converts a relay URL (ws:// or wss://) to its HTTP equivalent for REST API calls.
 * ws://host:port  → http://host:port
 * wss://host      → https://host
 * http:// and https:// URLs keep their scheme; any other scheme is rejected.
 */
private fun String.toHttpBase(): String {
    val uri = URI(this)
    val httpScheme = when (uri.scheme) {
        "ws"  -> "http"
        "wss" -> "https"
        "http", "https" -> uri.scheme
        else  -> throw PairingException.InvalidRelayUrl
    }
    // Only scheme, host and port carry over: user info, path, query and fragment are dropped, and
    // an absent port (-1) stays absent.
    return URI(
        httpScheme,
        null,
        uri.host,
        uri.port,
        "",
        null,
        null,
    ).toString().removeSuffix("/")
}
