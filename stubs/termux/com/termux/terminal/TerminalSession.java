// Stand-in for the com.termux terminal-emulator library (not served by any registry here),
// written from this app's callers: a session without a local process. Remote output is fed in,
// keyboard bytes and the emulator's own replies leave through onWrite.
package com.termux.terminal;

public class TerminalSession {
    private static final int DEFAULT_COLUMNS = 80;
    private static final int DEFAULT_ROWS = 24;

    private final TerminalSessionClient client;
    private final TerminalEmulator emulator;

    /** transcriptRows caps the scrollback kept above the main screen. */
    public TerminalSession(TerminalSessionClient client, int transcriptRows) {
        this.client = client;
        this.emulator = new TerminalEmulator(this, DEFAULT_COLUMNS, DEFAULT_ROWS, transcriptRows);
    }

    /** Remote output (UTF-8; a character may be split across calls) into the emulator. */
    public void feed(byte[] data) {
        if (data.length == 0) return;
        emulator.append(data, 0, data.length);
        client.onTextChanged(this);
    }

    /** Local keyboard bytes: handed to onWrite. */
    public void write(byte[] data, int offset, int count) {
        onWrite(data, offset, count);
    }

    /** Bytes meant for the remote side (keyboard input and emulator replies). Default: dropped. */
    protected void onWrite(byte[] data, int offset, int count) {
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    /** Resizes the emulator; sizes below one cell are ignored. */
    public void updateSize(int columns, int rows) {
        emulator.resize(columns, rows);
    }
}
