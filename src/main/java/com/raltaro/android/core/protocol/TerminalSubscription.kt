/*
 * Models one terminal subscription as a serializable record, storing the snapshot as text and
 * converting it to and from bytes with the base64 helpers.
 */
package com.raltaro.android.core.protocol

import kotlinx.serialization.Serializable

/**
 * Every field but subscriptionId has a default, so decoding needs only that field.
 */
@Serializable
data class TerminalSubscription(
    val subscriptionId: String,
    val snapshot: String? = null,
    val sequence: Long = 0,
    val columns: Int = 0,
    val rows: Int = 0,
    val alternate: Boolean? = null,
    val enc: String? = null,
    val transport: String? = null,
    val canReplace: Boolean? = null,
) {
    /**
     * A null snapshot yields an empty array instead of null.
     */
    fun snapshotBytes(): ByteArray =
        snapshot?.let(::base64Decode) ?: ByteArray(0)

    // A new snapshot also resets the encoding marker.
    fun withSnapshot(bytes: ByteArray): TerminalSubscription =
        copy(snapshot = base64Encode(bytes), enc = null)
}
