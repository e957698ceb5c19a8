/*
 * Serializable claim result whose two fields default to empty strings when missing from input.
 */
package com.raltaro.android.core.data.pairing

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimResponse(
    val claimId: String = "",
    val status: String = "",
)
