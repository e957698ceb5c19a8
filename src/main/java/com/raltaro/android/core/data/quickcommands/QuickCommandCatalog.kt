/*
 * Holds a versioned list of quick commands serialized with kotlinx.serialization and turns raw
 * file bytes into a checked catalog. decode caps the byte size, parses the bytes, rejects any
 * schema other than the current one, and then runs validate, so a catalog returned from decode has
 * passed every check.
 */
package com.raltaro.android.core.data.quickcommands

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class QuickCommandCatalog(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val commands: List<QuickCommand> = emptyList(),
) {
    /**
     * Throws at the first broken rule, checking the count before any command. The title is
     * measured after trim, so "  ls  " counts as 2 characters, while command and id are measured
     * exactly as given.
     */
    fun validate() {
        if (commands.size > MAX_COMMANDS) {
            throw QuickCommandException.TooManyCommands
        }

        val ids = mutableSetOf<String>()
        for (command in commands) {
            val title = command.title.trim()
            if (title.isEmpty() || title.length > 24) {
                throw QuickCommandException.InvalidTitle
            }
            if (command.command.isEmpty() || command.command.length > 240 || command.command.any { ch -> ch == '\n' || ch == '\r' }) {
                throw QuickCommandException.InvalidCommand
            }
            if (command.id.isEmpty() || command.id.length > 80 || !command.id.all { ch -> ch.isLetterOrDigit() || ch in "._-" }) {
                throw QuickCommandException.InvalidId
            }
            // add returns false for an id already seen, so the second copy of a repeated id is
            // rejected.
            if (!ids.add(command.id)) {
                throw QuickCommandException.DuplicateId
            }
        }
    }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1
        const val MAX_COMMANDS = 100
        private const val MAX_FILE_BYTES = 1024 * 1024

        @Throws(
            QuickCommandException.FileTooLarge::class,
            QuickCommandException.InvalidFile::class,
            QuickCommandException.UnsupportedSchema::class,
        )
        fun decode(json: Json, bytes: ByteArray): QuickCommandCatalog {
            if (bytes.size > MAX_FILE_BYTES) {
                throw QuickCommandException.FileTooLarge
            }
            val catalog = try {
                json.decodeFromString<QuickCommandCatalog>(bytes.decodeToString())
            } catch (e: Throwable) {
                throw QuickCommandException.InvalidFile
            }
            if (catalog.schemaVersion != CURRENT_SCHEMA_VERSION) {
                throw QuickCommandException.UnsupportedSchema
            }
            // The schema is checked first, so a catalog with a different version reports
            // UnsupportedSchema even if its commands are also invalid.
            catalog.validate()
            return catalog
        }
    }
}
