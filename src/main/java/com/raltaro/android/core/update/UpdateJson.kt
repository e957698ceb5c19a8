package com.raltaro.android.core.update

import kotlinx.serialization.json.Json

/** Json for update manifests: tolerant of fields a newer publisher adds, like the protocol Json. */
val updateJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
