package com.raltaro.android.feature.terminal

import android.content.Context
import android.os.Handler
import com.raltaro.android.core.data.session.RemoteRepository
import com.raltaro.android.core.data.settings.ScrollExperiment
import com.raltaro.android.core.data.settings.SettingsRepository
import com.raltaro.android.core.network.ConnectionState
import com.raltaro.android.core.network.RelayClient
import com.raltaro.android.core.network.RelayEvent
import com.raltaro.android.core.network.RelayRemoteError
import com.raltaro.android.core.protocol.ControlGrant
import com.raltaro.android.core.protocol.NativeTerminalEnvelope
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One open terminal: subscribes to a session's output through the relay, restores it into a local
 * emulator that [RaltaRoTerminalView] draws, and holds this device's control lease for typing.
 * Everything runs on the main thread.
 */
class TerminalController(
    context: Context,
    internal val session: RemoteTerminalSession,
    internal val repository: RemoteRepository,
    internal val relay: RelayClient,
    private val canControl: Boolean,
    private val settingsRepository: SettingsRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Handler(context.mainLooper).asCoroutineDispatcher().immediate)

    private val _controlText = MutableStateFlow(if (canControl) CONNECTING else READ_ONLY)
    /** "可控制" while this device holds the lease; any other text means input is off. */
    val controlText: StateFlow<String> = _controlText.asStateFlow()

    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _canTakeover = MutableStateFlow(false)
    /** True while another device holds the lease and this one may take it over. */
    val canTakeover: StateFlow<Boolean> = _canTakeover.asStateFlow()

    internal val _isAlternateBuffer = MutableStateFlow(false)
    val isAlternateBuffer: StateFlow<Boolean> = _isAlternateBuffer.asStateFlow()

    private var view: RaltaRoTerminalView? = null

    private val terminal = TermuxRemoteSession(
        client = object : TerminalSessionClient {
            override fun onTextChanged(session: TerminalSession) {
                // The alternate-buffer flag follows the emulator after every change.
                _isAlternateBuffer.value = session.emulator.isAlternateBufferActive
                view?.invalidate()
            }
        },
        // The emulator's own replies go to the Mac like typed input.
        onInput = { sendInput(it) },
    )

    /** The emulator the view draws. */
    val emulator: TerminalEmulator get() = terminal.emulator

    // Advanced whenever the connection starts over (start, stop, reconnect, Mac back online);
    // work captured under an older value ends quietly.
    internal var generation = 0
    internal var leaseExpiresAtMs = 0L
    internal var nativeEpoch: String? = null
    internal var snapshotApplied = false
    internal var replacingSubscriptionId: String? = null
    internal var scrollExperiment = ScrollExperiment.REMOTE_SCROLL

    private val jobs = TerminalSubscriptionJobs(scope)
    private val cursor = TerminalOutputCursor()
    private var started = false
    private var online = false
    private var hostOnline: Boolean? = null
    private var hostWentOffline = false
    private var subscriptionId: String? = null
    private var canReplace = false
    // Output held while a subscribe or snapshot is in flight; null while output is live.
    private var pending: MutableList<Pair<Long, RelayEvent.TerminalOutput>>? = null
    private var leaseId: String? = null
    private var columns = 0
    private var rows = 0
    private var collectorsJob: Job? = null
    private var renewJob: Job? = null
    private var snapshotJob: Job? = null
    private var resizeJob: Job? = null
    private var inputJob: Job? = null
    private var scrollJob: Job? = null
    private var scrollRefreshJob: Job? = null
    private var scrollGesture = false

    /** Starts following the connection, the Mac, the relay's events and the scroll setting. */
    fun start() {
        if (started) return
        started = true
        collectorsJob = scope.launch {
            launch { collectConnectionState() }
            launch { collectHostOnline() }
            launch { collectRelayEvents(this@TerminalController) }
            launch { collectTerminalEvents(this@TerminalController) }
            launch { settingsRepository.scrollExperiment.collect(ScrollExperimentCollector(this@TerminalController)) }
        }
    }

    /** Unsubscribes and releases control; start() may follow. */
    fun stop() {
        if (!started) return
        started = false
        collectorsJob?.cancel(); collectorsJob = null
        val subscription = subscriptionId
        val lease = leaseId
        online = false
        hostOnline = null
        hostWentOffline = false
        disconnect()
        subscriptionId = null
        scrollRefreshJob?.cancel()
        // Started undispatched so both requests leave before a dispose cancels the scope.
        subscription?.let { scope.launch(start = CoroutineStart.UNDISPATCHED) { relay.unsubscribeTerminal(it) } }
        lease?.let { scope.launch(start = CoroutineStart.UNDISPATCHED) { relay.releaseControl(session.sessionId, it) } }
        _controlText.value = if (canControl) CONNECTING else READ_ONLY
    }

    fun dispose() {
        stop()
        view?.let(::detachView)
        scope.cancel()
    }

    fun attachView(view: RaltaRoTerminalView) {
        view.controller?.takeIf { it !== this }?.detachView(view)
        this.view = view
        view.controller = this
        if (view.columns > 0 && view.rows > 0) resize(view.columns, view.rows)
    }

    fun detachView(view: RaltaRoTerminalView) {
        if (this.view === view) this.view = null
        if (view.controller === this) view.controller = null
    }

    /** The view's size in cells; the Mac's terminal follows it while this device has control. */
    internal fun resize(columns: Int, rows: Int) {
        if (columns <= 0 || rows <= 0 || (columns == this.columns && rows == this.rows)) return
        this.columns = columns
        this.rows = rows
        sendResize()
    }

    /** Sends the text, then the enter key. */
    fun submit(text: String) {
        val lease = leaseId ?: return
        val previous = inputJob
        inputJob = scope.launch { submitInput(previous, text.toByteArray(Charsets.UTF_8), lease) }
    }

    /** Sends raw bytes, after anything sent before. */
    fun sendInput(data: ByteArray) {
        val lease = leaseId ?: return
        val previous = inputJob
        inputJob = scope.launch { sendInputWhenPreviousDone(previous, this@TerminalController, lease, data) }
    }

    /** Sends a named key (terminal.key), after anything sent before. */
    fun sendKey(key: String) {
        val lease = leaseId ?: return
        val previous = inputJob
        inputJob = scope.launch {
            previous?.join()
            try {
                relay.sendTerminalKey(session.sessionId, lease, key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = "按键发送失败：${errorText(e)}"
                handleLeaseFailure(e)
            }
        }
    }

    fun takeoverControl() {
        if (!canControl || !online) return
        val gen = generation
        _canTakeover.value = false
        _controlText.value = ACQUIRING
        scope.launch { acquire(gen, takeover = true, failure = "控制权接管失败：") }
    }

    /** Scrolls the Mac's alternate buffer (terminal.scroll), in order. */
    fun scroll(direction: String, lines: Int) {
        val lease = leaseId ?: return
        if (lines <= 0 || !_isAlternateBuffer.value || scrollExperiment == ScrollExperiment.OFF) return
        val previous = scrollJob
        scrollJob = scope.launch {
            previous?.join()
            try {
                relay.scrollTerminal(session.sessionId, lease, direction, lines, UUID.randomUUID().toString().lowercase())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = "滚动失败：${errorText(e)}"
                handleLeaseFailure(e)
            }
        }
    }

    /** A new drag drops the refresh the last one left pending. */
    fun beginScrollGesture() {
        scrollGesture = true
        scrollRefreshJob?.cancel()
    }

    fun endScrollGesture() {
        scrollGesture = false
    }

    /**
     * Once the gesture's scrolls are done, the plain transport restores a fresh snapshot (the
     * native one streams the scrolled screen itself).
     */
    fun refreshAfterScroll() {
        if (nativeEpoch != null) return
        val previous = scrollJob
        scrollRefreshJob?.cancel()
        scrollRefreshJob = scope.launch {
            previous?.join()
            if (!scrollGesture) requestSnapshot()
        }
    }

    internal fun onConnectionState(state: ConnectionState) {
        if (state is ConnectionState.Online) {
            if (!online) {
                online = true
                connect()
            }
            return
        }
        if (online) {
            online = false
            disconnect()
        }
        _controlText.value = (state as? ConnectionState.Offline)?.reason ?: CONNECTING
    }

    internal fun onHostOnline(online: Boolean) {
        val was = hostOnline
        hostOnline = online
        if (!online && was == true && this.online && relay.state.value is ConnectionState.Online) {
            // The Mac went away while the relay stayed up: its subscription and lease are gone.
            disconnect()
            hostWentOffline = true
            _controlText.value = HOST_OFFLINE
        } else if (online && hostWentOffline && this.online) {
            connect()
        }
    }

    internal fun onRelayEvent(event: RelayEvent) {
        when (event) {
            is RelayEvent.TerminalOutput -> onOutput(event)
            is RelayEvent.TerminalGap -> if (event.subscriptionId == subscriptionId) requestSnapshot()
            is RelayEvent.ControlRevoked -> if (event.sessionId == session.sessionId && leaseId != null) {
                dropLease()
                _canTakeover.value = true
                _controlText.value = HELD_ELSEWHERE
                _lastError.value = "控制权已被收回：${event.reason ?: "其他设备已接管"}"
            }
            else -> Unit
        }
    }

    /** The lease could not be renewed or was refused: ask for it again, without takeover. */
    internal suspend fun recoverControl(gen: Int) {
        if (gen != generation || !canControl) return
        leaseId = null
        _controlText.value = ACQUIRING
        acquire(gen, takeover = false, failure = "控制权续期失败：")
    }

    /**
     * Classifies a failed send: a lease the relay no longer accepts is dropped and recovered;
     * other failures (disconnects, timeouts) are left to the connection handling.
     */
    internal fun handleLeaseFailure(e: Exception) {
        if (e !is RelayRemoteError || e.code !in LEASE_ERRORS || leaseId == null) return
        val gen = generation
        dropLease()
        scope.launch { recoverControl(gen) }
    }

    /**
     * Moves to the native transport: the Mac replaces the current subscription
     * (replacesSubscriptionId) with a tmux-native-v1 one.
     */
    internal fun restartNativeSubscription() {
        val old = subscriptionId ?: return
        if (!canReplace) return
        val gen = generation
        jobs.replace(
            // The old subscription is handed to the Mac's replacement, so it is not unsubscribed.
            release = { replacingSubscriptionId = old },
            isCurrent = { gen == generation },
            subscribe = { subscribe(gen, NativeTerminalEnvelope.TRANSPORT) },
        )
    }

    private fun connect() {
        val gen = ++generation
        hostWentOffline = false
        jobs.subscribe { subscribe(gen) }
        if (canControl) {
            _controlText.value = ACQUIRING
            scope.launch { acquire(gen, takeover = false, failure = "控制权获取失败：") }
        } else {
            _controlText.value = READ_ONLY
        }
    }

    // Ends the current generation's subscription work and lease; the subscription id is kept so
    // the next subscribe can unsubscribe it.
    private fun disconnect() {
        generation += 1
        jobs.cancel()
        snapshotJob?.cancel()
        dropLease()
        pending = null
        snapshotApplied = false
        replacingSubscriptionId = null
        _canTakeover.value = false
    }

    /**
     * Subscribes once the relay is online and restores what the reply carries: a screen snapshot
     * (plain transport) or a native start frame. Output arriving meanwhile is held, then replayed.
     */
    private suspend fun subscribe(gen: Int, transport: String? = null) {
        if (awaitOnlineOrUnpaired() !is ConnectionState.Online || gen != generation) return
        val old = subscriptionId
        val buffer = mutableListOf<Pair<Long, RelayEvent.TerminalOutput>>()
        snapshotJob?.cancel()
        pending = buffer
        try {
            val subscription = relay.subscribeTerminal(
                session.sessionId,
                columns.takeIf { it > 0 } ?: terminal.emulator.columns,
                rows.takeIf { it > 0 } ?: terminal.emulator.rows,
                transport,
                replacingSubscriptionId,
            )
            if (gen != generation) {
                relay.unsubscribeTerminal(subscription.subscriptionId)
                return
            }
            subscriptionId = subscription.subscriptionId
            val start = NativeTerminalEnvelope.start(subscription.snapshotBytes())
            // A native request answered on the plain transport is not asked again.
            canReplace = subscription.canReplace == true && (transport == null || start != null)
            nativeEpoch = start?.epoch
            if (start != null) {
                terminal.updateSize(start.columns, start.rows)
            } else {
                if (subscription.columns > 0 && subscription.rows > 0) {
                    terminal.updateSize(subscription.columns, subscription.rows)
                }
                TerminalSnapshotRenderer.restore(terminal, subscription.alternate == true, subscription.snapshotBytes())
            }
            cursor.reset(subscription.sequence)
            snapshotApplied = true
            replay(buffer, subscription.subscriptionId)
            if (start == null && canReplace && _isAlternateBuffer.value) {
                scope.launch { restartAfterEmulatorReady(gen, this@TerminalController) }
            }
            // The subscription this one follows (e.g. from before a reconnect) is dropped last.
            unsubscribeReplacedSubscription(old?.takeIf { it != subscription.subscriptionId }, this)
            replacingSubscriptionId = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            replacingSubscriptionId = null
            if (transport != null) canReplace = false
            _lastError.value = "终端订阅失败：${errorText(e)}"
            // A failed replacement keeps the subscription it meant to replace.
            if (pending === buffer) {
                val current = subscriptionId
                if (current != null && gen == generation) replay(buffer, current) else pending = null
            }
        }
    }

    private fun onOutput(output: RelayEvent.TerminalOutput) {
        if (output.sessionId != session.sessionId) return
        pending?.let {
            it += output.sequence to output
            return
        }
        if (output.subscriptionId != subscriptionId) return
        when (cursor.enqueue(output.sequence)) {
            TerminalOutputCursor.Decision.NEXT -> {
                feedOutput(output.data)
                cursor.commitQueued()
            }
            TerminalOutputCursor.Decision.DUPLICATE -> Unit
            TerminalOutputCursor.Decision.GAP -> requestSnapshot()
        }
    }

    // Held output in sequence order, through the cursor: duplicates dropped, a gap refetched.
    private fun replay(buffer: List<Pair<Long, RelayEvent.TerminalOutput>>, id: String) {
        if (pending === buffer) pending = null
        for ((sequence, output) in buffer.sortedWith(SequenceOrderComparator())) {
            if (output.subscriptionId != id) continue
            when (cursor.replay(sequence)) {
                TerminalOutputCursor.Decision.NEXT -> feedOutput(output.data)
                TerminalOutputCursor.Decision.DUPLICATE -> Unit
                TerminalOutputCursor.Decision.GAP -> return requestSnapshot()
            }
        }
    }

    private fun feedOutput(data: ByteArray) {
        val epoch = nativeEpoch
        // Native frames must carry this subscription's epoch; any other frame is dropped.
        val bytes = if (epoch == null) data else NativeTerminalEnvelope.payload(data, epoch) ?: return
        val wasAlternate = _isAlternateBuffer.value
        terminal.feed(bytes)
        // Entering the alternate buffer on the plain transport moves to the native one.
        if (epoch == null && canReplace && !wasAlternate && _isAlternateBuffer.value) {
            val gen = generation
            scope.launch { restartAfterAlternateEntry(gen, this@TerminalController) }
        }
    }

    /**
     * A gap in the output: the native transport subscribes again; the plain one restores a fresh
     * terminal.snapshot.request and replays what arrived meanwhile.
     */
    private fun requestSnapshot() {
        if (pending != null) return
        val id = subscriptionId ?: return
        if (nativeEpoch != null && canReplace) return restartNativeSubscription()
        val gen = generation
        val buffer = mutableListOf<Pair<Long, RelayEvent.TerminalOutput>>()
        pending = buffer
        snapshotJob = scope.launch {
            try {
                val snapshot = relay.snapshotTerminal(session.sessionId)
                if (gen != generation || pending !== buffer) return@launch
                TerminalSnapshotRenderer.restore(terminal, _isAlternateBuffer.value, snapshot.snapshotBytes())
                cursor.reset(snapshot.sequence)
                replay(buffer, id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (pending === buffer) pending = null
                _lastError.value = "终端快照获取失败：${errorText(e)}"
            }
        }
    }

    private suspend fun acquire(gen: Int, takeover: Boolean, failure: String) {
        try {
            val grant = relay.acquireControl(session.sessionId, takeover)
            if (gen != generation) {
                relay.releaseControl(session.sessionId, grant.leaseId)
                return
            }
            holdLease(gen, grant)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (gen != generation) return
            leaseId = null
            if (e is RelayRemoteError && e.code == CONTROL_HELD) {
                // Another device holds the lease: read-only, with the takeover banner.
                _canTakeover.value = true
                _controlText.value = HELD_ELSEWHERE
            } else {
                _lastError.value = failure + errorText(e)
                _canTakeover.value = takeover
                _controlText.value = READ_ONLY
            }
        }
    }

    private fun holdLease(gen: Int, grant: ControlGrant) {
        leaseId = grant.leaseId
        leaseExpiresAtMs = grant.expiresAtMs
        _canTakeover.value = false
        _controlText.value = CONTROLLABLE
        // Control errors end once control is held again.
        if (_lastError.value?.startsWith("控制权") == true) _lastError.value = null
        renewJob?.cancel()
        renewJob = scope.launch { renewLease(this@TerminalController, gen, grant.leaseId) }
        sendResize()
    }

    private fun dropLease() {
        renewJob?.cancel(); renewJob = null
        leaseId = null
    }

    private fun sendResize() {
        val lease = leaseId ?: return
        val columns = columns
        val rows = rows
        if (columns <= 0 || rows <= 0) return
        resizeJob?.cancel()
        resizeJob = scope.launch {
            try {
                relay.resizeTerminal(session.sessionId, lease, columns, rows)
                terminal.updateSize(columns, rows)
                view?.invalidate()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = "终端尺寸调整失败：${errorText(e)}"
                handleLeaseFailure(e)
            }
        }
    }

    // A relay error reads as its user message, anything else as its own message.
    private fun errorText(e: Exception): String = (e as? RelayRemoteError)?.userMessage ?: e.message.orEmpty()

    private companion object {
        const val CONTROLLABLE = "可控制"
        const val READ_ONLY = "只读"
        const val CONNECTING = "正在连接…"
        const val ACQUIRING = "正在获取控制权…"
        const val HELD_ELSEWHERE = "其他设备控制中"
        const val HOST_OFFLINE = "Mac 已离线"
        // control.acquire without takeover while another device holds the lease.
        const val CONTROL_HELD = "control_held"
        // Errors of a send whose lease the relay no longer accepts.
        val LEASE_ERRORS = setOf("lease_invalid", "lease_expired", CONTROL_HELD)
    }
}

/**
 * Suspends until the flow completes or the caller is cancelled; each state is handled in order of
 * emission.
 */
private suspend fun TerminalController.collectConnectionState() {
    relay.state.collect(ConnectionStateCollector(this))
}

/**
 * Suspends until the flow completes or is cancelled; every online change is forwarded in order.
 */
private suspend fun TerminalController.collectHostOnline() {
    repository.hostOnline.collect { online -> onHostOnline(online) }
}

/**
 * Skips every other state and returns the first Online or Unpaired one.
 */
private suspend fun TerminalController.awaitOnlineOrUnpaired(): ConnectionState =
    relay.state.first { state -> state is ConnectionState.Online || state is ConnectionState.Unpaired }

/**
 * First renewal runs 20 s after start, then every 20 s; stops silently once the generation
 * changes.
 */
private suspend fun CoroutineScope.renewLease(controller: TerminalController, gen: Int, lease: String) {
    if (!isActive) return
    delay(20_000L)
    while (true) {
        if (!isActive || gen != controller.generation) return
        try {
            val renewed = controller.relay.renewControl(controller.session.sessionId, lease)
            controller.leaseExpiresAtMs = renewed.expiresAtMs
            // Only clears an error carrying the renewal prefix, so unrelated errors stay visible.
            if (controller._lastError.value?.startsWith("控制权续期失败") == true) {
                controller._lastError.value = null
            }
        } catch (t: CancellationException) {
            // Rethrown so cancellation ends the loop instead of triggering recovery.
            throw t
        } catch (e: Exception) {
            // Any other failure leaves the loop and falls through to recovery; the early returns
            // skip it.
            break
        }
        if (!isActive) return
        delay(20_000L)
    }
    // Renewal failed: try to regain control for this generation
    controller.recoverControl(gen)
}

private suspend fun TerminalController.submitInput(
    previous: Job?,
    bytes: ByteArray,
    lease: String,
) {
    // Waits for the previous submission so inputs reach the terminal in order.
    previous?.join()
    try {
        // Empty input still sends enter.
        if (bytes.isNotEmpty()) relay.sendTerminalInput(session.sessionId, lease, bytes)
        relay.sendTerminalKey(session.sessionId, lease, "enter")
    } catch (t: CancellationException) {
        throw t
    } catch (e: Exception) {
        // Not retried: the input may already have been delivered.
        _lastError.value = "输入结果未知，未自动重试：${e.message.orEmpty()}"
        handleLeaseFailure(e)
    }
}
