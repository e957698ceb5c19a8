/*
 * Stores an ordered list of quick commands and a count of uses per command id as two JSON strings
 * in a Preferences DataStore. Callers read through the commands and usageCounts flows. The
 * commands key is written only by replace, which validates the list and, in the same edit, drops
 * counts for ids that are no longer in it. Each change first reads the current list with
 * commands.first() and then writes it back, so the read and the write are two separate steps.
 * toolbarCommands is a pure function that ranks a given list by its counts.
 */
package com.raltaro.android.core.data.quickcommands

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.raltaro.android.core.protocol.protocolJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QuickCommandRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val json: Json = protocolJson,
) {
    private val commandsKey = stringPreferencesKey("quick.commands.v2")
    private val usageKey = stringPreferencesKey("quick.commands.usage.v1")

    /**
     * A missing key or JSON that fails to decode both give defaultQuickCommands, so readers never
     * see an empty list because of a decode error.
     */
    val commands: Flow<List<QuickCommand>> = dataStore.data.map { prefs ->
        prefs[commandsKey]?.let {
            runCatching { json.decodeFromString(QuickCommandCatalog.serializer(), it).commands }.getOrNull()
        } ?: defaultQuickCommands
    }

    val usageCounts: Flow<Map<String, Int>> = dataStore.data.map { prefs ->
        prefs[usageKey]
            ?.let { runCatching { json.decodeFromString(usageSerializer, it) }.getOrNull() }
            .orEmpty()
    }

    /**
     * Sorts by use count, highest first, and keeps the original order on ties. For example, usage
     * a=2, b=0, c=2 on the list [a, b, c] gives [a, c, b]. Ids with no count rank as 0.
     */
    fun toolbarCommands(
        commands: List<QuickCommand>,
        usage: Map<String, Int>,
    ): List<QuickCommand> = commands
        .withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<QuickCommand>> { usage[it.value.id] ?: 0 }
                .thenBy { it.index },
        )
        .map { it.value }

    suspend fun add(title: String, command: String, behavior: QuickCommandBehavior = QuickCommandBehavior.EXECUTE) {
        // The new command goes to the front of the list.
        replace(listOf(newQuickCommand(title, command, behavior)) + currentCommands())
    }

    suspend fun update(id: String, title: String, command: String, behavior: QuickCommandBehavior? = null) {
        val current = currentCommands()
        val index = current.indexOfFirst { it.id == id }
        // An unknown id does nothing.
        if (index < 0) return
        val updated = current[index].copy(
            title = title,
            command = command,
            behavior = behavior ?: current[index].behavior,
        )
        // The edited command is moved to the front rather than kept in place.
        replace(current.toMutableList().also {
            it.removeAt(index)
            it.add(0, updated)
        })
    }

    suspend fun move(fromIndex: Int, toIndex: Int) {
        val current = currentCommands().toMutableList()
        if (fromIndex !in current.indices) return
        val item = current.removeAt(fromIndex)
        // toIndex is clamped after the removal. With three items, move(0, 10) puts the item at
        // index 2, the end of the list.
        current.add(toIndex.coerceIn(0, current.size), item)
        replace(current)
    }

    suspend fun delete(id: String) {
        replace(currentCommands().filterNot { it.id == id })
        // replace has already dropped this id's count, so this second edit only repeats that
        // removal.
        updateUsage { it - id }
    }

    suspend fun replace(values: List<QuickCommand>) {
        // Validation runs before anything is written.
        QuickCommandCatalog(commands = values).validate()
        dataStore.edit { prefs ->
            prefs[commandsKey] = json.encodeToString(QuickCommandCatalog.serializer(), QuickCommandCatalog(commands = values))
            // Drop usage counts of commands that are no longer present
            val ids = values.map { it.id }.toSet()
            val usage = readUsage(prefs).filterKeys { it in ids }
            prefs[usageKey] = json.encodeToString(usageSerializer, usage)
        }
    }

    suspend fun resetToDefaults() {
        replace(defaultQuickCommands)
        // This is a second edit, so the defaults are written before the counts are cleared.
        dataStore.edit { it.remove(usageKey) }
    }

    suspend fun recordUse(id: String) {
        // Counts are kept only for ids that are in the current list.
        if (currentCommands().any { it.id == id }) {
            updateUsage { usage -> usage + (id to ((usage[id] ?: 0) + 1)) }
        }
    }

    suspend fun exportCatalog(): QuickCommandCatalog = QuickCommandCatalog(
        commands = currentCommands(),
    ).also { it.validate() }

    suspend fun importCatalog(bytes: ByteArray) {
        replace(QuickCommandCatalog.decode(json, bytes).commands)
    }

    private suspend fun currentCommands(): List<QuickCommand> = commands.first()

    private suspend fun updateUsage(transform: (Map<String, Int>) -> Map<String, Int>) {
        dataStore.edit { prefs ->
            prefs[usageKey] = json.encodeToString(usageSerializer, transform(readUsage(prefs)))
        }
    }

    /**
     * A missing or unreadable value reads as an empty map.
     */
    private fun readUsage(prefs: Preferences): Map<String, Int> = prefs[usageKey]
        ?.let { runCatching { json.decodeFromString(usageSerializer, it) }.getOrNull() }
        .orEmpty()

    private companion object {
        val usageSerializer = MapSerializer(String.serializer(), Int.serializer())
    }
}
