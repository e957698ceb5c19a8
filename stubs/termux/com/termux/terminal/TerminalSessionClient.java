// Stand-in for the com.termux terminal-emulator library (not served by any registry here),
// written from this app's callers: only the callback they use.
package com.termux.terminal;

/** Told when a session's screen content has changed. */
public interface TerminalSessionClient {
    /** Called after each non-empty {@link TerminalSession#feed(byte[])}. */
    void onTextChanged(TerminalSession session);
}
