/*
 * Holds an error's code and message, each defaulting to an empty string.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RemoteError(
    val code: String = "",
    val message: String = ""
)
