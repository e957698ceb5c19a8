/*
 * Models a pairing status reply decoded by kotlinx.serialization; defaults let absent fields still
 * decode.
 */
package com.raltaro.android.core.data.pairing

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusResponse(
    val status: String = "",
    val deviceId: String? = null,
    val deviceToken: String? = null,
    val permissions: List<String>? = null,
)
