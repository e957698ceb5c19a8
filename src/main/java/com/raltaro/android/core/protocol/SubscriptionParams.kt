/*
 * Serializable parameter payload carrying only a subscription identifier string.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionParams(val subscriptionId: String)
