/*
 * Checks QuickCommandCatalog's two gates: decode() turns imported file bytes into a catalog or
 * throws a QuickCommandException, and validate() enforces the per-field and per-list limits. Each
 * case either succeeds or is matched against the exact exception it throws.
 */
package com.raltaro.android.feature.settings

import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.data.quickcommands.QuickCommandCatalog
import com.raltaro.android.core.data.quickcommands.QuickCommandException
import com.raltaro.android.core.protocol.protocolJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the quick commands manager rests on: catalog file decoding (import) and validation (every save). */
class QuickCommandCatalogTest {
    /**
     * Decodes through the app's shared protocolJson configuration, as an import does.
     */
    private fun decode(text: String) = QuickCommandCatalog.decode(protocolJson, text.toByteArray())

    /**
     * Returns the exception the block threw when it is a QuickCommandException, and null when the
     * block succeeds or throws anything else.
     */
    private fun refusal(block: () -> Unit): QuickCommandException? =
        runCatching(block).exceptionOrNull() as? QuickCommandException

    /**
     * A command that passes every check unless a test overrides one field.
     */
    private fun cmd(id: String = "a", title: String = "t", command: String = "c") = QuickCommand(id, title, command)

    @Test
    fun fileDecodingRefusesBadFilesAndDefaultsMissingFields() {
        // Unknown top-level fields such as "other" are ignored, and a command without a behavior
        // gets EXECUTE.
        val c = decode("""{"commands":[{"id":"x.1","title":"  ls  ","command":"ls"}],"other":0}""")
        assertEquals(QuickCommandBehavior.EXECUTE, c.commands.single().behavior)
        // Malformed JSON is refused as an invalid file, not as a parse error.
        assertEquals(QuickCommandException.InvalidFile, refusal { decode("[1,") })
        assertEquals(QuickCommandException.UnsupportedSchema, refusal { decode("""{"schemaVersion":2}""") })
        assertEquals(QuickCommandException.InvalidTitle, refusal { decode("""{"commands":[{"id":"a","title":" ","command":"c"}]}""") })
        // One byte over 1 MiB is refused on size alone, whatever the bytes hold.
        assertEquals(QuickCommandException.FileTooLarge, refusal { QuickCommandCatalog.decode(protocolJson, ByteArray(1024 * 1024 + 1)) })
    }

    @Test
    fun validationAppliesEachLimit() {
        fun refused(vararg commands: QuickCommand) = refusal { QuickCommandCatalog(commands = commands.toList()).validate() }
        // Passes at the limits: a 24-character title counts after trimming the five leading
        // spaces, a 240-character command is accepted, and an id may contain letters, digits, '-',
        // '_' and '.'.
        assertNull(refused(cmd(title = " ".repeat(5) + "x".repeat(24)), cmd(id = "b-2_c.d", command = "y".repeat(240))))
        assertEquals(QuickCommandException.InvalidTitle, refused(cmd(title = "x".repeat(25))))
        assertEquals(QuickCommandException.InvalidCommand, refused(cmd(command = "")))
        assertEquals(QuickCommandException.InvalidCommand, refused(cmd(command = "y".repeat(241))))
        // A carriage return inside a command is refused.
        assertEquals(QuickCommandException.InvalidCommand, refused(cmd(command = "a\rb")))
        assertEquals(QuickCommandException.InvalidId, refused(cmd(id = "a/b")))
        assertEquals(QuickCommandException.InvalidId, refused(cmd(id = "i".repeat(81))))
        assertEquals(QuickCommandException.DuplicateId, refused(cmd(), cmd()))
        // 101 commands with distinct ids go over the count limit.
        assertEquals(QuickCommandException.TooManyCommands, refused(*Array(101) { cmd(id = "c$it") }))
    }
}
