/*
 * Terminal session with a 5,000-row transcript that forwards each non-empty chunk of written input
 * to onInput.
 */
package com.raltaro.android.feature.terminal

import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

class TermuxRemoteSession(
    client: TerminalSessionClient,
    private val onInput: (ByteArray) -> Unit
) : TerminalSession(client, TRANSCRIPT_ROWS) {
    override fun onWrite(data: ByteArray, offset: Int, count: Int) {
        if (count <= 0) return
        // Copies the slice so the callback owns its bytes even if the caller reuses the buffer.
        onInput(data.copyOfRange(offset, offset + count))
    }

    companion object {
        private const val TRANSCRIPT_ROWS = 5_000
    }
}
