/*
 * Builds a TerminalController for a given remote terminal session. It supplies the application
 * context, repositories and relay client that Hilt injects into this singleton, so callers only
 * pass the session and the control flag.
 */
package com.raltaro.android.feature.terminal

import android.content.Context
import com.raltaro.android.core.data.session.RemoteRepository
import com.raltaro.android.core.data.settings.SettingsRepository
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.protocol.RemoteTerminalSession
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TerminalControllerFactory @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: RemoteRepository,
    private val relay: RelayClient,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * Each call returns a new controller, but every controller made here shares the same
     * repository, relay and settings instances.
     */
    fun create(session: RemoteTerminalSession, canControl: Boolean): TerminalController =
        TerminalController(
            context = context,
            session = session,
            repository = repository,
            relay = relay,
            canControl = canControl,
            settingsRepository = settingsRepository,
        )
}
