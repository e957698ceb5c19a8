/*
 * Immutable kotlinx.serialization record bundling a URL with its sha256 string and a Long size.
 */
package com.raltaro.android.core.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateArtifact(val url: String, val sha256: String, val size: Long)
