package com.raltaro.android.feature.terminal;

import com.termux.terminal.TerminalSession;

import java.nio.charset.StandardCharsets;

public final class TerminalSnapshotRenderer {
    private TerminalSnapshotRenderer() {}
    /**
     * The snapshot must not be null. Reset runs first, then the screen switch, then the snapshot,
     * so the content lands in the freshly chosen buffer.
     */
    public static void restore(TerminalSession session, boolean remoteAlternate, byte[] snapshot) {
        // ESC c fully resets the terminal, so no earlier output survives.
        session.feed("\u001bc".getBytes(StandardCharsets.US_ASCII));
        byte[] enter = "\u001b[?1049h".getBytes(StandardCharsets.US_ASCII);
        // Switch to the alternate screen only if the snapshot does not already begin with that sequence.
        boolean has = snapshot.length >= enter.length;
        for (int i = 0; has && i < enter.length; i++) has = snapshot[i] == enter[i];
        if (remoteAlternate && !has) session.feed(enter);
        session.feed(snapshot);
    }
}
