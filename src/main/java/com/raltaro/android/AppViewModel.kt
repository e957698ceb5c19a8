/*
 * Gathers the app root's state from the pairing, settings and quick-command repositories and
 * forwards the root's actions back to them. The theme and toolbar flows become StateFlows in
 * viewModelScope and stay active five seconds after their last collector leaves. The pairing flows
 * pass through unchanged, and terminal controllers come from the injected factory.
 */
package com.raltaro.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.raltaro.android.core.data.pairing.PairedHost
import com.raltaro.android.core.data.pairing.PairedHostCatalog
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandRepository
import com.raltaro.android.core.data.settings.SettingsRepository
import com.raltaro.android.core.data.settings.ThemeMode
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.feature.terminal.TerminalController
import com.raltaro.android.feature.terminal.TerminalControllerFactory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The root's model: theme, paired flag, host catalog, toolbar commands and terminal controllers. */
@HiltViewModel
class AppViewModel @Inject constructor(
    private val pairingRepository: PairingRepository,
    settingsRepository: SettingsRepository,
    private val quickCommandRepository: QuickCommandRepository,
    private val controllerFactory: TerminalControllerFactory,
) : ViewModel() {
    /** DARK shows until the stored theme is read, as in SettingsViewModel. */
    val theme: StateFlow<ThemeMode> = settingsRepository.theme
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.DARK)

    /**
     * The repository's own StateFlows are shared as they are, so their current values are whatever
     * the repository holds.
     */
    val paired: StateFlow<Boolean> = pairingRepository.paired

    val pairingCatalog: StateFlow<PairedHostCatalog> = pairingRepository.catalog

    /** The commands in toolbar order: most used first, stored order among equals. */
    val quickCommands: StateFlow<List<QuickCommand>> = combine(
        quickCommandRepository.commands,
        quickCommandRepository.usageCounts,
    ) { commands, usage -> quickCommandRepository.toolbarCommands(commands, usage) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** True when the active host's registration grants the "controller" permission. */
    val canControl: Boolean get() = pairingRepository.registration?.permissions?.contains("controller") == true

    /**
     * The permission is passed in rather than read from canControl, so it is fixed when the
     * controller is made.
     */
    fun createController(session: RemoteTerminalSession, canControl: Boolean): TerminalController =
        controllerFactory.create(session, canControl)

    /**
     * The use is recorded in viewModelScope, so the call returns at once and the write is
     * cancelled if the model is cleared first.
     */
    fun recordQuickCommandUse(id: String) {
        viewModelScope.launch { quickCommandRepository.recordUse(id) }
    }

    /**
     * These actions call the pairing repository directly and return its result.
     */
    fun selectHost(hostId: String) = pairingRepository.selectHost(hostId)

    fun removeHost(host: PairedHost) = pairingRepository.unpair(host.id)

    fun beginAddingHost() = pairingRepository.beginAddingHost()

    fun resetPairing() = pairingRepository.reset()
}
