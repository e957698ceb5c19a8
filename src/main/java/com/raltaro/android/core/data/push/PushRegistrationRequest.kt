/*
 * Serializable payload pairing a push token with its platform, provider and production flag.
 */
package com.raltaro.android.core.data.push

import kotlinx.serialization.Serializable

@Serializable
internal data class PushRegistrationRequest(
    val platform: String,
    val provider: String,
    val token: String,
    val production: Boolean,
)
