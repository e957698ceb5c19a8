package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding requires requestId and hostId; schemaVersion and type may be absent.
 */
@Serializable
public data class DeviceHello(
    val schemaVersion: Int = 1,
    val type: String = "device.hello",
    val requestId: String,
    val hostId: String,
)
