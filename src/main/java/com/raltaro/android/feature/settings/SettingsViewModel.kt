/*
 * Gathers the settings screen's state and actions over four repositories. Theme and quick command
 * lists become StateFlows shared while collected, while host online status and the pairing catalog
 * pass straight through from their repositories. Quick command edits, import and export are
 * suspend functions the caller must run in a coroutine, whereas theme changes, connecting,
 * disconnecting and unpairing return at once. Import reports its result by reading the commands
 * flow once after the repository call has finished.
 */
package com.raltaro.android.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.raltaro.android.core.data.pairing.PairedHostCatalog
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import com.raltaro.android.core.data.quickcommands.QuickCommandCatalog
import com.raltaro.android.core.data.quickcommands.QuickCommandException
import com.raltaro.android.core.data.quickcommands.QuickCommandRepository
import com.raltaro.android.core.data.session.RemoteRepository
import com.raltaro.android.core.data.settings.SettingsRepository
import com.raltaro.android.core.data.settings.ThemeMode

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val quickCommandRepository: QuickCommandRepository,
    private val pairingRepository: PairingRepository,
    private val remoteRepository: RemoteRepository,
) : ViewModel() {

    /**
     * Holds DARK until the repository first emits; upstream collection stops 5,000 ms after the
     * last subscriber leaves, so a brief gap such as a configuration change keeps it running.
     */
    val theme: StateFlow<ThemeMode> = settingsRepository.theme
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.DARK)

    /**
     * Starts empty, so a screen shows a count of 0 until the stored list arrives; shares on the
     * same 5 s window as theme.
     */
    val commands: StateFlow<List<QuickCommand>> = quickCommandRepository.commands
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Whether the host is online. */
    val hostOnline: StateFlow<Boolean> = remoteRepository.hostOnline

    /** Catalog of paired hosts. */
    val pairingCatalog: StateFlow<PairedHostCatalog> = pairingRepository.catalog

    /**
     * A plain value captured at construction, unlike hostId, which rereads the repository on every
     * access.
     */
    val deviceName: String = pairingRepository.deviceName

    /**
     * Recomputed on each read and an empty string when no host is active.
     */
    val hostId: String get() = pairingRepository.activeHost?.id.orEmpty()

    fun disconnect() {
        // Passes false to stop, whereas unpair passes true.
        remoteRepository.stop(false)
    }

    fun reconnect() {
        remoteRepository.start()
    }

    // --- Theme ---

    fun setTheme(mode: ThemeMode) {
        // Launched in viewModelScope, so the write is cancelled if the view model is cleared
        // first, and the caller gets no completion signal.
        viewModelScope.launch { settingsRepository.setTheme(mode) }
    }

    // --- Quick commands ---

    suspend fun addCommand(title: String, command: String, behavior: QuickCommandBehavior) {
        quickCommandRepository.add(title, command, behavior)
    }

    suspend fun updateCommand(
        id: String,
        title: String,
        command: String,
        behavior: QuickCommandBehavior,
    ) {
        quickCommandRepository.update(id, title, command, behavior)
    }

    suspend fun deleteCommand(id: String) {
        quickCommandRepository.delete(id)
    }

    suspend fun moveCommand(from: Int, to: Int) {
        quickCommandRepository.move(from, to)
    }

    suspend fun resetCommands() {
        quickCommandRepository.resetToDefaults()
    }

    /**
     * Imports a quick command catalog from the given file bytes.
     * Nothing here catches the declared exceptions; they reach the caller unchanged. Returns how
     * many commands the list holds after the import, which replaces it whole.
     */
    @Throws(
        QuickCommandException.FileTooLarge::class,
        QuickCommandException.InvalidFile::class,
        QuickCommandException.UnsupportedSchema::class,
    )
    suspend fun importCommands(bytes: ByteArray): Int {
        quickCommandRepository.importCatalog(bytes)
        // Reads the repository flow rather than the commands StateFlow above, whose value depends
        // on whether anything is collecting it; runs only after importCatalog returns.
        return quickCommandRepository.commands.first().size
    }

    /** Pretty-printed JSON of the current catalog. */
    suspend fun exportCommandsJson(): String {
        // Built anew on each export: indented output, fields with default values written out, and
        // null fields omitted rather than written as null.
        val json = Json {
            prettyPrint = true
            encodeDefaults = true
            explicitNulls = false
        }
        return json.encodeToString(
            QuickCommandCatalog.serializer(),
            quickCommandRepository.exportCatalog(),
        )
    }

    fun unpair() {
        // Stops the remote session before clearing the pairing, passing true where disconnect
        // passes false.
        remoteRepository.stop(true)
        pairingRepository.unpair()
    }

}
