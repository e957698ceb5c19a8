/*
 * Rebuilds a terminal screen from a saved byte snapshot. It feeds a full reset, enters the
 * alternate screen when the remote side uses it, then feeds the snapshot bytes.
 */
package com.raltaro.android.feature.terminal;

import com.termux.terminal.TerminalSession;

import java.nio.charset.StandardCharsets;

public final class TerminalSnapshotRenderer {
    private TerminalSnapshotRenderer() {}
    public static void restore(TerminalSession session, boolean remoteAlternate, byte[] snapshot) {
        // ESC c resets the emulator so earlier output does not mix with the restored content.
        session.feed("\u001bc".getBytes(StandardCharsets.US_ASCII));
        byte[] enterAlternate = "\u001b[?1049h".getBytes(StandardCharsets.US_ASCII);
        // Switch to the alternate screen only if the snapshot does not already begin with that sequence.
        boolean startsWithEnter = snapshot.length >= enterAlternate.length;
        // This is a byte-by-byte prefix check that stops at the first mismatch. A snapshot shorter
        // than the sequence counts as not starting with it.
        for (int i = 0; startsWithEnter && i < enterAlternate.length; i++) startsWithEnter = snapshot[i] == enterAlternate[i];
        if (remoteAlternate && !startsWithEnter) session.feed(enterAlternate);
        session.feed(snapshot);
    }
}
