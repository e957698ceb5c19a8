/*
 * Parses binary terminal frames that begin with a six-byte magic followed by a 32-character hex
 * epoch. A start frame adds a hex nonce and big-endian column and row counts, and validatedStart
 * accepts it only if the nonce and epoch match the caller's values. Data frames yield their
 * payload only when the epoch matches, and merge joins a batch of them, returning null if any
 * single frame fails.
 */
package com.raltaro.android.core.protocol

import java.io.ByteArrayOutputStream

object NativeTerminalEnvelope {
    data class Start(
        val epoch: String,
        val nonce: String,
        val columns: Int,
        val rows: Int,
    )

    const val TRANSPORT = "tmux-native-v1"
    /**
     * 38 bytes is the six magic bytes plus the 32 epoch characters.
     */
    private const val HEADER = 38
    /**
     * The start and data magics differ only in their last byte.
     */
    private val startMagic = byteArrayOf(0x00, 0x54, 0x48, 0x4E, 0x31, 0x53)
    private val dataMagic = byteArrayOf(0x00, 0x54, 0x48, 0x4E, 0x31, 0x44)

    private fun begins(data: ByteArray, prefix: ByteArray): Boolean {
        if (data.size < prefix.size) {
            return false
        }
        return prefix.indices.all { data[it] == prefix[it] }
    }

    private fun epoch(data: ByteArray): String? {
        if (data.size < HEADER) {
            return null
        }
        val value = String(data, 6, 32, Charsets.US_ASCII)
        return value.takeIf { candidate ->
            candidate.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }
    }

    fun start(data: ByteArray): Start? {
        // 74 bytes is the 38-byte header, a 32-character nonce, and two bytes each for columns and
        // rows.
        if (data.size != 74 || !begins(data, startMagic)) {
            return null
        }
        val epoch = epoch(data) ?: return null
        val nonce = String(data, HEADER, 32, Charsets.US_ASCII)
        if (!nonce.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return null
        }
        // Big-endian: for example, bytes 0x00 and 0x50 give 80 columns.
        val columns = ((data[70].toInt() and 255) shl 8) or (data[71].toInt() and 255)
        val rows = ((data[72].toInt() and 255) shl 8) or (data[73].toInt() and 255)
        if (columns !in 20..400 || rows !in 5..300) {
            return null
        }
        return Start(epoch, nonce, columns, rows)
    }

    fun validatedStart(data: ByteArray, nonce: String, subscriptionId: String): Start? =
        start(data)?.takeIf { it.nonce == nonce && it.epoch == subscriptionId }

    fun isNativeData(data: ByteArray): Boolean =
        data.size > HEADER && begins(data, dataMagic) && epoch(data) != null

    fun payload(data: ByteArray, expectedEpoch: String): ByteArray? =
        if (isNativeData(data) && epoch(data) == expectedEpoch) {
            data.copyOfRange(HEADER, data.size)
        } else {
            null
        }

    /**
     * An empty list gives an empty array, not null.
     */
    fun merge(frames: List<ByteArray>, epoch: String): ByteArray? {
        val output = ByteArrayOutputStream()
        frames.forEach { frame ->
            output.write(payload(frame, epoch) ?: return null)
        }
        return output.toByteArray()
    }
}
