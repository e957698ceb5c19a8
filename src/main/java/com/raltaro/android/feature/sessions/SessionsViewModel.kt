/*
 * Backs the sessions screen by republishing the remote repository's session list and connection
 * flags, along with the pairing catalog. Create, rename and stop calls are wrapped in Result, so a
 * thrown failure reaches the caller as a value. It also keeps the last opened session for each
 * host in private shared preferences.
 */
package com.raltaro.android.feature.sessions

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import com.raltaro.android.core.data.pairing.PairedHostCatalog
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.session.RemoteRepository
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.protocol.RemoteTerminalSession
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class SessionsViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val repository: RemoteRepository,
    private val pairing: PairingRepository,
) : ViewModel() {
    /**
     * The app-private file "session_state" holds one entry per host, keyed "last_session_" plus
     * the host id.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("session_state", Context.MODE_PRIVATE)
    val sessions: StateFlow<List<RemoteTerminalSession>> = repository.sessions
    val pairingCatalog: StateFlow<PairedHostCatalog> = pairing.catalog
    val connectionState: StateFlow<ConnectionState> = repository.connectionState
    val hostOnline = repository.hostOnline
    val hasLoadedSessions = repository.hasLoadedSessions
    val lastError = repository.lastError
    val isRevoked = repository.isRevoked
    /**
     * Recomputed on each read. It is true only when a registration exists, has permissions and
     * they contain "controller"; a null anywhere gives false.
     */
    val canControl: Boolean get() = pairing.registration?.permissions?.contains("controller") == true

    fun start() = repository.start()
    fun stop() = repository.stop()
    fun refresh() = repository.refresh()
    /**
     * Restarts with stop(false), whereas unpair below stops with true.
     */
    fun resync() { repository.stop(false); repository.start() }
    fun unpair() {
        // The repository is stopped before the pairing is removed.
        repository.stop(true)
        pairing.unpair()
    }
    suspend fun createSession(): Result<RemoteTerminalSession> =
        runCatching { repository.createSession() }

    suspend fun renameSession(session: RemoteTerminalSession, name: String): Result<RemoteTerminalSession> =
        runCatching {
            // The version comes from the caller's copy of the session, so an old copy sends its
            // old version.
            repository.renameSession(session.sessionId, name, session.version)
        }

    suspend fun stopSession(session: RemoteTerminalSession): Result<Unit> =
        runCatching { repository.stopSession(session.sessionId) }

    /** Returns the last-opened session id for a host, or null if none is stored or the host is unknown. */
    fun lastSessionId(hostId: String?): String? =
        hostId?.let { prefs.getString("last_session_$it", null) }

    /** Stores the last-opened session id for a host; does nothing when the host is unknown. */
    fun saveLastSessionId(hostId: String?, sessionId: String) {
        if (hostId == null) return
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putString("last_session_$hostId", sessionId).apply()
    }
}
