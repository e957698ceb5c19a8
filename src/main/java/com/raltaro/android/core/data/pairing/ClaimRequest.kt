/*
 * Serializable claim payload that carries an offer id and secret with this device's name and
 * public key.
 */
package com.raltaro.android.core.data.pairing

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimRequest(
    val offerId: String,
    val claimSecret: String,
    val deviceName: String,
    val devicePublicKey: String,
    val e2ee: String?,
)
