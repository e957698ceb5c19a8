/*
 * Serializable hello message: callers supply requestId and hostId, while schemaVersion and the
 * type tag take their defaults.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceHello(
    val schemaVersion: Int = MessageTypes.SCHEMA_VERSION,
    val type: String = "device.hello",
    val requestId: String,
    val hostId: String,
)
