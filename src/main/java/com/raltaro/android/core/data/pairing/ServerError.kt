package com.raltaro.android.core.data.pairing

import kotlinx.serialization.Serializable

// Error body returned by the relay; `error` is empty when the field is absent.
@Serializable
internal data class ServerError(val error: String = "")
