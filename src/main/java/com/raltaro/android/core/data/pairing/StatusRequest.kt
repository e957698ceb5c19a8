/*
 * Serializable body that sends offerId and claimSecret together as one status request.
 */
package com.raltaro.android.core.data.pairing

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusRequest(val offerId: String, val claimSecret: String)
