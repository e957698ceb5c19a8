package com.raltaro.android.core.update

import kotlinx.serialization.Serializable

/**
 * Published update manifest.
 */
@Serializable
data class UpdateManifest(
    val platform: String = "android",
    val channel: String = "internal",
    val version: String = "",
    val build: Long = 0,
    val minSupportedBuild: Long = 0,
    val rollout: Int = 100,
    val notes: String = "",
    val publishedAt: String = "",
    val artifact: UpdateArtifact? = null,
    val updateUrl: String? = null,
)
