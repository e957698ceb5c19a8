/*
 * Keeps the phone-side list of remote terminal sessions and the host's status in state flows fed
 * by a relay client. start() reads pairing credentials, launches collectors for relay connection
 * state and relay events, then starts the relay; stop() cancels that work and can also wipe cached
 * data. While the connection is Online, a polling loop refetches the full list every 15 seconds,
 * and other states cancel it. Pushed events and the create, rename and stop calls merge single
 * sessions into a list kept sorted with active sessions first, then by most recent update. A
 * session entering waiting_permission raises one alert, which is re-armed only after it leaves
 * that state.
 */
package com.raltaro.android.core.data.session

import com.raltaro.android.core.data.diag.DiagLog
import com.raltaro.android.core.data.notifications.AgentNotifier
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.network.RelayEvent
import com.raltaro.android.core.protocol.RemoteTerminalSession
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class RemoteRepository @Inject constructor(
    private val pairing: PairingRepository,
    val relay: RelayClient,
    private val notifier: AgentNotifier,
) {
    /**
     * SupervisorJob keeps one failed child, such as a single refresh, from cancelling the
     * collectors or the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _sessions = MutableStateFlow<List<RemoteTerminalSession>>(emptyList())
    val sessions: StateFlow<List<RemoteTerminalSession>> = _sessions.asStateFlow()

    private val _hostOnline = MutableStateFlow(false)
    val hostOnline: StateFlow<Boolean> = _hostOnline.asStateFlow()

    private val _hasLoadedSessions = MutableStateFlow(false)
    val hasLoadedSessions: StateFlow<Boolean> = _hasLoadedSessions.asStateFlow()

    private val _lastUpdatedAtMs = MutableStateFlow<Long?>(null)
    val lastUpdatedAtMs: StateFlow<Long?> = _lastUpdatedAtMs.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _isRevoked = MutableStateFlow(false)
    val isRevoked: StateFlow<Boolean> = _isRevoked.asStateFlow()

    /** Emits a session when its agent starts waiting for permission. */
    private val _waitingPermission = MutableSharedFlow<RemoteTerminalSession>(extraBufferCapacity = 16)
    val waitingPermission: SharedFlow<RemoteTerminalSession> = _waitingPermission.asSharedFlow()

    val connectionState: StateFlow<ConnectionState> = relay.state

    private var collectorsJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * started and runningKey together decide whether start() is a no-op, a restart or a first
     * start.
     */
    private var started = false
    private var runningKey: String? = null

    fun start() {
        val registration = pairing.registration
        val deviceToken = pairing.deviceToken
        // Missing credentials stop any running relay but keep the cached sessions.
        if (registration == null || deviceToken == null) {
            stop()
            return
        }
        // For example, a run keyed "hostA|dev1" ignores a repeated start() with the same pair,
        // while a key of "hostA|dev2" first stops and clears the old sessions, then restarts.
        val runKey = "${registration.hostId}|${registration.deviceId}"
        if (started && runningKey == runKey) return
        if (started) stop(clearSessions = true)
        started = true
        runningKey = runKey
        _isRevoked.value = false
        // Fresh alert bookkeeping lets sessions already waiting under a previous run alert again.
        waitingNotified.clear()
        waitingSuppressed.clear()

        // Both collectors are children of one job, so stop() cancels them with a single call.
        collectorsJob = scope.launch {
            launch { relay.state.collect(::onConnectionState) }
            launch { relay.events.collect(::onEvent) }
        }
        relay.start(registration, deviceToken, pairing.e2eeRootKeyBase64)
    }

    /**
     * By default the last known session list stays visible. lastError and isRevoked are not reset
     * here.
     */
    fun stop(clearSessions: Boolean = false) {
        started = false
        runningKey = null
        collectorsJob?.cancel(); collectorsJob = null
        refreshJob?.cancel(); refreshJob = null
        relay.stop()
        _hostOnline.value = false
        if (clearSessions) {
            _sessions.value = emptyList()
            _hasLoadedSessions.value = false
            _lastUpdatedAtMs.value = null
            waitingNotified.clear()
            waitingSuppressed.clear()
        }
    }

    fun refresh() {
        scope.launch { requestSessions() }
    }

    /**
     * Cancellation is rethrown so that cancelling the polling loop or the scope ends the call
     * instead of being recorded as a host failure. Other errors surface as lastError only before
     * the first successful load, so a passing failure does not replace a list already shown.
     */
    suspend fun requestSessions() {
        try {
            val result = relay.requestSessions()
            applySessions(result.sessions)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            _hostOnline.value = false
            if (!_hasLoadedSessions.value) {
                _lastError.value = error.message ?: "无法获取会话列表"
            }
        }
    }

    /**
     * Relay failures propagate to the caller uncaught. Only a successful result is merged into the
     * list.
     */
    suspend fun createSession(): RemoteTerminalSession {
        val created = relay.createSession()
        upsert(created)
        return created
    }

    suspend fun renameSession(sessionId: String, displayName: String, expectedVersion: Long): RemoteTerminalSession {
        val renamed = relay.renameSession(sessionId, displayName, expectedVersion)
        upsert(renamed)
        return renamed
    }

    suspend fun stopSession(sessionId: String): RemoteTerminalSession {
        val stopped = relay.stopSession(sessionId)
        upsert(stopped)
        return stopped
    }

    private fun onConnectionState(state: ConnectionState) {
        val offline = state as? ConnectionState.Offline
        DiagLog.event("connection.state", mapOf("state" to state::class.java.simpleName, "reason" to offline?.reason))
        when (state) {
            // The loop waits before its first request, so the immediate fetch here covers the
            // moment of connecting.
            ConnectionState.Online -> {
                _hostOnline.value = true
                startRefreshLoop()
                scope.launch { requestSessions() }
            }
            is ConnectionState.Offline -> {
                _hostOnline.value = false
                refreshJob?.cancel(); refreshJob = null
                if (!_hasLoadedSessions.value) {
                    _lastError.value = state.reason
                }
            }
            ConnectionState.Connecting, ConnectionState.Unpaired -> {
                _hostOnline.value = false
                refreshJob?.cancel(); refreshJob = null
            }
        }
    }

    /**
     * Any previous loop is cancelled first, so at most one loop runs. requestSessions catches its
     * own errors, so one failed poll does not end the loop. The state check after each delay stops
     * polling if the connection dropped without a state callback cancelling the job.
     */
    private fun startRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (isActive) {
                delay(15_000)
                if (!isActive || relay.state.value !is ConnectionState.Online) break
                requestSessions()
            }
        }
    }

    private fun onEvent(event: RelayEvent) {
        when (event) {
            is RelayEvent.SessionChanged -> applySessionEvent(event.session)
            is RelayEvent.SessionsUpdated -> applySessions(event.result.sessions)
            RelayEvent.HostOnline -> {
                _hostOnline.value = true
                // Only the host-offline message is cleared here, so relay errors set by other
                // events stay visible.
                if (_lastError.value == HOST_OFFLINE_MESSAGE) {
                    _lastError.value = null
                }
            }
            RelayEvent.HostOffline -> {
                _hostOnline.value = false
                _lastError.value = HOST_OFFLINE_MESSAGE
            }
            is RelayEvent.RelayErrorEvent -> _lastError.value = event.message
            RelayEvent.DeviceRevoked -> {
                // The flag is set before stop() and survives it. Only the next start() resets it.
                _isRevoked.value = true
                stop(clearSessions = true)
            }
            RelayEvent.Ready, is RelayEvent.TerminalOutput, is RelayEvent.TerminalGap, is RelayEvent.ControlRevoked -> Unit
        }
    }

    /**
     * Session IDs whose waiting_permission alert has already fired. A session ID in
     * waitingSuppressed gets no waiting alert.
     */
    private val waitingNotified = mutableSetOf<String>()
    private val waitingSuppressed = mutableSetOf<String>()

    private fun applySessionEvent(session: RemoteTerminalSession) {
        // The previous state must be read before upsert replaces the entry.
        val previousState = _sessions.value.firstOrNull { it.sessionId == session.sessionId }?.agentState
        upsert(session)
        // A session carrying an agent notice gets that notification instead of the plain waiting_permission alert.
        session.agentNotice?.let { notifier.notifyAgentNotice(it, session.displayName) }
        if (session.agentState == "waiting_permission") {
            // add() is checked last, so the ID is recorded only when every other condition allows
            // the alert. For example, running then waiting_permission alerts once, and a second
            // waiting_permission event does not, because previousState already matches.
            if (session.agentNotice == null &&
                previousState != "waiting_permission" &&
                !waitingSuppressed.contains(session.sessionId) &&
                waitingNotified.add(session.sessionId)
            ) {
                notifier.notifyWaitingPermission(session)
                // tryEmit does not suspend. When the buffer of 16 is full, this emission is
                // dropped.
                _waitingPermission.tryEmit(session)
            }
        } else {
            // Leaving waiting_permission re-arms the alert and clears any notification still
            // shown.
            waitingNotified.remove(session.sessionId)
            waitingSuppressed.remove(session.sessionId)
            notifier.clearWaitingPermission(session.sessionId)
        }
        // Any pushed session change is taken as proof the host is online.
        _hostOnline.value = true
        _lastUpdatedAtMs.value = System.currentTimeMillis()
    }

    private fun upsert(session: RemoteTerminalSession) {
        // A new list instance is built so the StateFlow sees a changed value. An entry is replaced
        // by matching sessionId, or appended if none matches.
        val updated = _sessions.value.toMutableList()
        val index = updated.indexOfFirst { it.sessionId == session.sessionId }
        if (index >= 0) updated[index] = session else updated.add(session)
        _sessions.value = sortSessions(updated)
    }

    /**
     * A full list replaces the cache entirely and marks the host reachable. It clears any error,
     * including the host-offline message.
     */
    private fun applySessions(sessions: List<RemoteTerminalSession>) {
        _sessions.value = sortSessions(sessions)
        _hostOnline.value = true
        _hasLoadedSessions.value = true
        _lastUpdatedAtMs.value = System.currentTimeMillis()
        _lastError.value = null
    }

    /**
     * For example, active A (updated 100), inactive B (500) and active C (300) sort as C, A, B.
     * The sort is stable for equal keys.
     */
    private fun sortSessions(sessions: List<RemoteTerminalSession>) =
        sessions.sortedWith(
            compareByDescending<RemoteTerminalSession> { it.isActive }
                .thenByDescending { it.updatedAtMs },
        )

    private companion object {
        // Matched by equality in onEvent, so HostOnline clears only this exact text.
        const val HOST_OFFLINE_MESSAGE = "Mac 上的 RaltaRo 服务已离线"
    }
}
