package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads that omit any field still deserialize.
 */
@Serializable
data class TerminalSnapshot(
    val snapshot: String? = null,
    val sequence: Long = 0,
    val enc: String? = null,
) {
    /**
     * A null snapshot returns an empty array instead of null.
     */
    fun snapshotBytes(): ByteArray =
        snapshot?.base64Decode() ?: ByteArray(0)

    // Replacing the raw snapshot drops any previous encoding marker.
    fun withSnapshot(bytes: ByteArray): TerminalSnapshot =
        copy(snapshot = bytes.base64Encode(), enc = null)
}
