package com.raltaro.android.feature.terminal

import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The snapshot restore the terminal rests on: what it leaves on the emulator's screens. */
class TerminalSnapshotRendererTest {
    private val session = TerminalSession(TerminalSessionClient { }, 100)
    private val emulator get() = session.emulator

    private fun restore(alternate: Boolean, snapshot: String) =
        TerminalSnapshotRenderer.restore(session, alternate, snapshot.toByteArray())

    @Test
    fun restoreReplacesEverythingShownBefore() {
        session.feed("old line\r\n".repeat(30).toByteArray() + "\u001b[?1049hold alternate".toByteArray())
        restore(false, "$ ls\r\na  b\r\n$ ")
        assertFalse(emulator.isAlternateBufferActive)
        assertEquals("$ ls\na  b\n$", emulator.screenText)
        assertEquals(0, emulator.activeTranscriptRows)
        assertEquals(2 to 2, emulator.cursorRow to emulator.cursorCol)
    }

    @Test
    fun alternateSnapshotLandsOnTheAlternateScreen() {
        // The Mac says it is in the alternate buffer; its snapshot is only the page drawn there.
        restore(true, "\u001b[Hpage 1\r\n-- status --")
        assertTrue(emulator.isAlternateBufferActive)
        assertEquals("page 1\n-- status --", emulator.screenText)
        // Leaving it shows the (reset) main screen, not the page.
        session.feed("\u001b[?1049l".toByteArray())
        assertEquals("", emulator.screenText)

        // A snapshot that enters the alternate buffer itself ends there too, with its own page.
        restore(true, "shell\r\n\u001b[?1049h\u001b[Hpage 2")
        assertTrue(emulator.isAlternateBufferActive)
        assertEquals("page 2", emulator.screenText)
    }
}
