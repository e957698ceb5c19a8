/*
 * Serializable arguments for renaming a session, carrying the caller's expected version.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RenameSessionParams(
    val sessionId: String,
    val displayName: String,
    val expectedVersion: Long,
)
