/*
 * Serializable heartbeat message: callers supply hostId and sentAtMs, while schemaVersion and the
 * type tag take their defaults.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class DeviceHeartbeat(
    val schemaVersion: Int = MessageTypes.SCHEMA_VERSION,
    val type: String = "device.heartbeat",
    val hostId: String,
    val sentAtMs: Long,
)
