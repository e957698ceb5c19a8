/*
 * Keeps one reconnecting WebSocket to the relay and layers request/response calls and pushed
 * events on top of it. start() resets the lifecycle and launches runConnection, which repeats
 * connectOnce with backoff. Each attempt waits for relay.ready before marking the client online
 * and starting heartbeats. Incoming text goes through handleText, which publishes events on two
 * flows and completes the deferred that rpc stored in pending under the matching requestId. The
 * generation counter ties every callback, loop and heartbeat to the lifecycle that created it, and
 * when a terminal key is set, terminal payloads in both directions are sealed or opened with it.
 */
package com.raltaro.android.core.network

import com.raltaro.android.core.crypto.E2ee
import com.raltaro.android.core.protocol.AcquireControlParams
import com.raltaro.android.core.protocol.ControlGrant
import com.raltaro.android.core.protocol.ControlRevokedEnvelope
import com.raltaro.android.core.protocol.DeviceHeartbeat
import com.raltaro.android.core.protocol.DeviceHello
import com.raltaro.android.core.protocol.DeviceRegistration
import com.raltaro.android.core.protocol.EmptyParams
import com.raltaro.android.core.protocol.IncomingEnvelope
import com.raltaro.android.core.protocol.LeaseParams
import com.raltaro.android.core.protocol.NativeTerminalEnvelope
import com.raltaro.android.core.protocol.RemoteSessionsResult
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.protocol.RenameSessionParams
import com.raltaro.android.core.protocol.RpcRequest
import com.raltaro.android.core.protocol.SessionEventEnvelope
import com.raltaro.android.core.protocol.SessionMutationResult
import com.raltaro.android.core.protocol.SessionParams
import com.raltaro.android.core.protocol.StopSessionParams
import com.raltaro.android.core.protocol.SubscribeParams
import com.raltaro.android.core.protocol.SubscriptionParams
import com.raltaro.android.core.protocol.TerminalInputParams
import com.raltaro.android.core.protocol.TerminalKeyParams
import com.raltaro.android.core.protocol.TerminalResizeParams
import com.raltaro.android.core.protocol.TerminalScrollParams
import com.raltaro.android.core.protocol.TerminalSnapshot
import com.raltaro.android.core.protocol.TerminalSubscription
import com.raltaro.android.core.protocol.protocolJson
import com.raltaro.android.core.protocol.base64Decode
import com.raltaro.android.core.protocol.base64Encode
import com.raltaro.android.core.protocol.toRemoteError

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Authenticated JSON-RPC over the Mac relay's native device WebSocket.
 *
 * The caller owns the lifecycle of the [OkHttpClient] and passes it in;
 * closing this client cancels only its own coroutine scope and any WebSocket it opened.
 */
class RelayClient(
    private val httpClient: OkHttpClient,
    internal val json: Json = protocolJson,
) {
    /**
     * SupervisorJob keeps one failed child, such as a heartbeat or the connection loop, from
     * cancelling the others; all of them end together in shutdown().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts as Unpaired, and both stop() and markRevoked() return it there.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Unpaired)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()
    /**
     * With no replay, collectors see only events emitted after they subscribe; once 128 slots are
     * buffered, tryEmit drops the oldest event instead of suspending the socket callback.
     */
    private val _events = MutableSharedFlow<RelayEvent>(replay = 0, extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<RelayEvent> = _events.asSharedFlow()
    // Terminal output is bulk traffic; keep it off the control/state event bus so a loud
    // shell cannot displace revocation or session events.
    private val _terminalEvents = MutableSharedFlow<RelayEvent>(replay = 0, extraBufferCapacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Only the terminal.output and terminal.gap branches of handleText emit here.
     */
    val terminalEvents: SharedFlow<RelayEvent> = _terminalEvents.asSharedFlow()
    /**
     * Keyed by requestId: rpc inserts before sending, handleText removes on reply, and rpc's
     * finally block removes again, so a timed-out or cancelled call leaves no entry behind.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    @Volatile private var socket: WebSocket? = null // The active connection attempt's socket.
    @Volatile private var generation = 0             // Advanced on stop()/start() to retire old callbacks.
    @Volatile private var online = false             // True only between relay.ready and disconnect.
    @Volatile private var revoked = false            // Revocation is terminal for this pairing.
    private var registration: DeviceRegistration? = null
    private var token: String? = null
    /**
     * Null means plaintext mode; when set, output, input, subscription and snapshot payloads must
     * carry enc "v1" or be sealed, and plaintext ones are rejected.
     */
    @Volatile private var terminalKey: ByteArray? = null
    /**
     * Cancelled by stop(); the loop it runs owns every reconnect for one generation.
     */
    private var connectionJob: Job? = null
    /**
     * Replaced after each successful handshake and cancelled whenever the socket goes offline.
     */
    private var heartbeatJob: Job? = null

    /** Begins a durable connection lifecycle, replacing any older lifecycle. */
    fun start(registration: DeviceRegistration, token: String, e2eeRootKeyBase64: String?) {
        // Tears down the previous loop, heartbeat and socket, and fails their pending requests,
        // before the new pairing's fields are written.
        stop()
        // Reset after stop() because runConnection's loop exits as soon as revoked is true.
        revoked = false
        this.registration = registration
        this.token = token
        // Derive the terminal key only in memory for this pairing; sessionId, sequence
        // and direction are bound into each envelope's associated data.
        terminalKey = e2eeRootKeyBase64?.let { E2ee.terminalKey(it, registration.deviceId) }
        // Captured once and passed down; any callback or loop holding an older value returns
        // without touching state.
        val connectionGeneration = ++generation
        _state.value = ConnectionState.Connecting
        connectionJob = scope.launch { runConnection(registration, token, connectionGeneration) }
    }

    /** Terminates the current lifecycle's network work while leaving the client reusable. */
    fun stop() {
        // Bumped first, so any in-flight listener callback or loop iteration of the old lifecycle
        // sees a mismatch and bails out.
        generation += 1
        online = false
        heartbeatJob?.cancel(); heartbeatJob = null
        connectionJob?.cancel(); connectionJob = null
        socket?.cancel(); socket = null
        // Requests still waiting on the old socket fail at once instead of running to
        // RPC_TIMEOUT_MS.
        failPending(RelayDisconnectedException("连接已关闭，请求结果未知"))
        _state.value = ConnectionState.Unpaired
    }

    /** Stops work and releases the owned coroutine scope; the OkHttp client remains caller-owned. */
    fun shutdown() { stop(); scope.cancel() }

    /**
     * Repeats attempts until the lifecycle is replaced, the scope is cancelled or the device is
     * revoked, always reusing initialToken. A normal return from connectOnce means readiness was
     * reached and the socket later ended, so the delay resets; an exception means the attempt
     * failed, so the delay keeps growing.
     */
    private suspend fun runConnection(registration: DeviceRegistration, initialToken: String, connectionGeneration: Int) {
        var delayMs = 1_000L
        while (scope.isActive && generation == connectionGeneration && !revoked) {
            try {
                connectOnce(registration, initialToken, connectionGeneration)
                // A stale lifecycle returns without writing state, which now belongs to the newer
                // start() or stop().
                if (generation != connectionGeneration) return
                delayMs = 1_000L // A completed handshake is a real recovery.
                // Requests sent on the closed socket get no reply, so they fail now as
                // disconnected instead of waiting for the timeout.
                failPending(RelayDisconnectedException("连接已断开，请求结果未知"))
                _state.value = ConnectionState.Offline("连接已断开，正在重连")
            } catch (e: CancellationException) {
                // Rethrown so cancellation from stop(), shutdown() or a superseded handshake ends
                // the loop instead of counting as a failure to retry.
                throw e
            } catch (e: DeviceRevokedException) {
                // Revocation skips the backoff; markRevoked tears down and the loop never
                // reconnects.
                markRevoked(); return
            } catch (e: Exception) {
                // No state is overwritten when this lifecycle is stale or already revoked.
                if (generation != connectionGeneration || revoked) return
                val message = e.message ?: "连接失败"
                failPending(RelayDisconnectedException("连接已断开，请求结果未知"))
                _state.value = ConnectionState.Offline(message)
            }
            if (generation != connectionGeneration) return
            // Clears online so rpc rejects calls during the backoff sleep, and stops the heartbeat
            // tied to the dead socket.
            online = false
            heartbeatJob?.cancel(); heartbeatJob = null
            // Exponential backoff between reconnects, capped at 30 seconds.
            delay(delayMs)
            // Doubling from 1 second gives 2, 4, 8 and 16 seconds, then 32 clamped to 30 for every
            // later retry.
            delayMs = (delayMs * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Opens a socket, sends the hello on open, waits up to 10 seconds for relay.ready, then stays
     * suspended until the socket closes or fails. It returns normally after any close or transport
     * failure that follows readiness, and throws when readiness never arrives or the device is
     * revoked.
     */
    private suspend fun connectOnce(registration: DeviceRegistration, token: String, connectionGeneration: Int) {
        val url = registration.deviceWebSocketUrl()
            ?: throw RelayConnectException("配对信息中的远程连接地址无效")
        // handshakeReady succeeds on relay.ready and fails on a send error, transport failure,
        // revocation or close before ready; closed carries the failure cause, a
        // DeviceRevokedException, or null for an orderly close.
        val handshakeReady = CompletableDeferred<Unit>()
        val closed = CompletableDeferred<Throwable?>()

        // One WebSocketListener is created per attempt, so its callbacks close over that
        // attempt's generation and deferreds. An older callback can neither mutate this
        // backoff cycle nor report completion for a newer one.
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (generation != connectionGeneration) {
                    // A socket opened for a superseded lifecycle is closed normally rather than
                    // left open.
                    webSocket.close(1000, "superseded")
                    return
                }
                // The hello's requestId is never entered in pending, so a reply carrying it
                // completes nothing; readiness comes only from relay.ready.
                val hello = json.encodeToString<DeviceHello>(
                    DeviceHello(requestId = UUID.randomUUID().toString().lowercase(), hostId = registration.hostId)
                )
                // OkHttp's send returns false when the socket is closing, has failed, or its
                // outgoing queue is full.
                if (!webSocket.send(hello)) {
                    handshakeReady.completeExceptionally(RelayConnectException("无法发送设备握手消息"))
                    webSocket.cancel()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (generation != connectionGeneration) return
                try {
                    // Only the relay.ready branch invokes this callback, and the isCompleted guard
                    // keeps it to one completion per attempt.
                    handleText(text, registration, connectionGeneration) {
                        if (!handshakeReady.isCompleted) handshakeReady.complete(Unit)
                    }
                } catch (e: DeviceRevokedException) {
                    if (!handshakeReady.isCompleted) handshakeReady.completeExceptionally(e)
                    closed.complete(e)
                } catch (e: Exception) {
                    // Any other parse or routing failure is reported as an event and the socket
                    // stays open, so one bad message does not drop the connection.
                    _events.tryEmit(RelayEvent.RelayErrorEvent(e.message ?: "无法解析远程连接消息"))
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (generation != connectionGeneration) return
                // A failure before readiness makes the handshake wait throw instead of hanging
                // until the 10-second timeout.
                if (!handshakeReady.isCompleted) {
                    handshakeReady.completeExceptionally(RelayConnectException(t.message ?: "无法连接远程服务"))
                }
                closed.complete(t)
            }

            // The relay's close is answered, so the close handshake completes and onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering with a normal close code completes the close handshake.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (generation != connectionGeneration) return
                if (!handshakeReady.isCompleted) {
                    handshakeReady.completeExceptionally(RelayConnectException("远程连接在就绪前关闭"))
                }
                // Null marks an orderly close, which connectOnce treats as a normal return.
                closed.complete(null)
            }
        }

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        // Returns immediately; listener callbacks then run on OkHttp's threads, not in this
        // coroutine.
        val attemptSocket = httpClient.newWebSocket(request, listener)
        // Published before the handshake so stop() or markRevoked() can cancel an attempt that is
        // still connecting.
        socket = attemptSocket
        try {
            try {
                // If relay.ready does not arrive within 10 seconds, the timeout becomes a
                // RelayConnectException, which runConnection retries with backoff.
                withTimeout(10_000) { handshakeReady.await() }
            } catch (e: TimeoutCancellationException) {
                throw RelayConnectException("连接远程服务超时")
            }
            // Thrown as cancellation, which runConnection rethrows instead of retrying.
            if (generation != connectionGeneration) throw CancellationException("connection superseded")
            online = true
            _state.value = ConnectionState.Online
            _events.tryEmit(RelayEvent.Ready)
            // Started only after online is true, because the heartbeat loop stops as soon as
            // online is false.
            startHeartbeat(registration, connectionGeneration)

            // Suspends for the rest of the socket's life; only a revocation cause is rethrown.
            val terminalError = closed.await()
            if (terminalError is DeviceRevokedException) throw terminalError
        } finally {
            // Only the current attempt owns the client-visible socket. Closing this
            // attempt's socket must never clear a newer reconnect that has already
            // replaced `socket`.
            if (socket === attemptSocket) socket = null
            // Runs on every exit path, including timeout and cancellation, so the attempt's
            // connection is always released.
            attemptSocket.cancel()
        }
    }

    /**
     * Sends one heartbeat every 15 seconds; cancelling the previous job first keeps at most one
     * loop running.
     */
    private fun startHeartbeat(registration: DeviceRegistration, connectionGeneration: Int) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // Cancellation normally lands during the interval. Re-check the generation
            // before sending in case it arrives exactly between ticks.
            while (isActive) {
                delay(15_000)
                if (!isActive || generation != connectionGeneration || !online) break
                val heartbeat = json.encodeToString<DeviceHeartbeat>(
                    DeviceHeartbeat(hostId = registration.hostId, sentAtMs = System.currentTimeMillis())
                )
                // Uses whichever socket is current and ignores the send result.
                socket?.send(heartbeat)
            }
        }
    }

    /** Routes server envelopes and completes the matching in-flight JSON-RPC request. */
    internal fun handleText(
        text: String,
        @Suppress("UNUSED_PARAMETER") registration: DeviceRegistration,
        @Suppress("UNUSED_PARAMETER") connectionGeneration: Int,
        markReady: () -> Unit,
    ) {
        // Decodes once into the generic envelope to pick a branch; branches that need a typed
        // payload decode the raw text again. Unknown types match no branch. A decode failure
        // becomes IllegalArgumentException, which onMessage reports as a relay error event.
        val message = runCatching { json.decodeFromString<IncomingEnvelope>(text) }
            .getOrElse { throw IllegalArgumentException("无法解析远程连接消息") }
        when (message.type) {
            "relay.ready" -> markReady()
            "sessions.list.result" -> {
                // A missing result emits nothing.
                val result = message.result?.let { RemoteSessionsResult.decode(json, it) }
                if (result != null) _events.tryEmit(RelayEvent.SessionsUpdated(result))
            }
            "session.created", "session.updated" -> {
                val session = json.decodeFromString<SessionEventEnvelope>(text).payload
                _events.tryEmit(RelayEvent.SessionChanged(session))
            }
            "terminal.output" -> {
                // A frame with no data is dropped.
                val data = message.data?.base64Decode() ?: return
                val key = terminalKey
                // With a key, only "v1" frames are opened; without one, "v1" frames are dropped.
                // The associated data binds sessionId and sequence, so a frame replayed under
                // another session or sequence fails to open, returns null and is dropped.
                val output = if (key != null) {
                    // Refuse downgrades and malformed ciphertext; never render either as UI bytes.
                    if (message.enc != "v1") return
                    E2ee.open(data, key, E2ee.aad("terminal.output", message.sessionId, message.sequence)) ?: return
                } else {
                    if (message.enc == "v1") return
                    data
                }
                _terminalEvents.tryEmit(
                    RelayEvent.TerminalOutput(message.subscriptionId, message.sessionId, message.sequence, output)
                )
            }
            "terminal.gap" -> _terminalEvents.tryEmit(RelayEvent.TerminalGap(message.subscriptionId, message.sequence))
            "control.revoked" -> {
                val envelope = json.decodeFromString<ControlRevokedEnvelope>(text)
                _events.tryEmit(RelayEvent.ControlRevoked(envelope.payload.sessionId, envelope.payload.reason))
            }
            "host.online" -> _events.tryEmit(RelayEvent.HostOnline)
            "host.offline" -> _events.tryEmit(RelayEvent.HostOffline)
            "device.revoked" -> throw DeviceRevokedException()
            "relay.error" -> _events.tryEmit(RelayEvent.RelayErrorEvent(message.error.toRemoteError()?.message ?: "远程连接请求失败"))
        }
        // Every branch except device.revoked falls through here, so any message carrying a known
        // requestId settles the waiting rpc.
        val requestId = message.requestId ?: return
        val deferred = pending.remove(requestId) ?: return
        // An error reply becomes RelayRemoteError; otherwise a missing result becomes an empty
        // object, so callers never receive null.
        val remoteError = message.error.toRemoteError()
        if (remoteError != null) {
            deferred.completeExceptionally(RelayRemoteError(remoteError.code, remoteError.message))
        } else {
            deferred.complete(message.result ?: JsonObject(emptyMap()))
        }
    }

    /**
     * The early return makes repeated revocations harmless; revoked is set first so the loop and
     * listeners stop.
     */
    private fun markRevoked() {
        if (revoked) return
        revoked = true
        online = false
        heartbeatJob?.cancel(); heartbeatJob = null
        failPending(RelayDisconnectedException("该设备已被 Mac 撤销配对"))
        _state.value = ConnectionState.Unpaired
        _events.tryEmit(RelayEvent.DeviceRevoked)
        socket?.cancel(); socket = null
    }

    private fun failPending(error: Throwable) {
        // Completing from a copy after clearing means each awaiting rpc's finally-block remove
        // finds nothing and does not touch the map during iteration.
        val snapshot = pending.entries.toList()
        pending.clear()
        snapshot.forEach { it.value.completeExceptionally(error) }
    }

    /**
     * Reads the map's size at the moment of the call.
     */
    val pendingRequestCount: Int get() = pending.size

    /**
     * Fails fast when offline and registers the deferred before sending, so a reply arriving at
     * once on OkHttp's thread still finds it. It waits RPC_TIMEOUT_MS, and failPending ends it
     * early with RelayDisconnectedException on stop, disconnect or revocation.
     */
    suspend fun rpc(type: String, params: JsonElement = JsonObject(emptyMap()), requestId: String = UUID.randomUUID().toString().lowercase()): JsonElement {
        val currentSocket = socket
        if (!online || currentSocket == null) throw RelayDisconnectedException()
        val deferred = CompletableDeferred<JsonElement>()
        pending[requestId] = deferred
        val sent = currentSocket.send(
            json.encodeToString<RpcRequest>(RpcRequest(type = type, requestId = requestId, params = params))
        )
        if (!sent) {
            pending.remove(requestId)
            throw RelayDisconnectedException()
        }
        return try {
            withTimeout(RPC_TIMEOUT_MS) { deferred.await() }
        } catch (_: TimeoutCancellationException) {
            throw RelayTimeoutException()
        } finally {
            pending.remove(requestId)
        }
    }

    /**
     * Encodes typed params with the client's Json so each public wrapper can pass its params class
     * directly.
     */
    private suspend inline fun <reified T : Any> rpc(type: String, params: T): JsonElement =
        rpc(type, json.encodeToJsonElement(params))

    /**
     * Decodes the result with the same helper used for pushed sessions.list.result events.
     */
    suspend fun requestSessions(): RemoteSessionsResult =
        RemoteSessionsResult.decode(json, rpc("sessions.list", EmptyParams()))

    /**
     * Create, rename and stop all return the session from the mutation result.
     */
    suspend fun createSession(): RemoteTerminalSession =
        decode(rpc("session.create", EmptyParams()), SessionMutationResult.serializer()).session

    /**
     * expectedVersion is passed through unchanged; the relay decides whether it still matches.
     */
    suspend fun renameSession(sessionId: String, displayName: String, expectedVersion: Long): RemoteTerminalSession =
        decode(
            rpc("session.rename", RenameSessionParams(sessionId, displayName, expectedVersion)),
            SessionMutationResult.serializer(),
        ).session

    suspend fun stopSession(sessionId: String): RemoteTerminalSession =
        decode(rpc("session.stop", StopSessionParams(sessionId)), SessionMutationResult.serializer()).session

    suspend fun subscribeTerminal(
        sessionId: String,
        columns: Int,
        rows: Int,
        transport: String? = null,
        replacesSubscriptionId: String? = null,
    ): TerminalSubscription {
        // The native transport binds its start frame to a fresh per-subscription nonce.
        val nonce = if (transport == "tmux-native-v1") UUID.randomUUID().toString().replace("-", "") else null
        // For tmux-native-v1 the nonce is a dashless UUID; other transports send null.
        val subscription = decode(
            rpc("terminal.subscribe", SubscribeParams(sessionId, columns, rows, transport, nonce, replacesSubscriptionId)),
            TerminalSubscription.serializer(),
        )
        // A snapshot that parses as a native start frame is accepted only with our nonce, enc "v1"
        // and a start validated against that nonce and subscriptionId; a subscription reporting
        // tmux-native-v1 must carry such a frame. Any failure, including decryption, unsubscribes
        // the server-side subscription before rethrowing.
        try {
            val opened = openSubscription(subscription, sessionId)
            if (NativeTerminalEnvelope.start(opened.snapshotBytes()) != null) {
                if (nonce == null || subscription.enc != "v1" ||
                    NativeTerminalEnvelope.validatedStart(opened.snapshotBytes(), nonce, subscription.subscriptionId) == null
                ) {
                    throw E2eeValidationException()
                }
            } else if (subscription.transport == "tmux-native-v1") {
                throw E2eeValidationException()
            }
            return opened
        } catch (e: Exception) {
            unsubscribeTerminal(subscription.subscriptionId)
            throw e
        }
    }

    suspend fun unsubscribeTerminal(subscriptionId: String) {
        // Best effort: every failure is swallowed, so callers can unsubscribe during teardown
        // without handling errors.
        runCatching { rpc("terminal.unsubscribe", SubscriptionParams(subscriptionId)) }
    }

    /**
     * The snapshot is opened under its own label, so a subscribe result's ciphertext is not
     * accepted here.
     */
    suspend fun snapshotTerminal(sessionId: String): TerminalSnapshot =
        openSnapshot(decode(rpc("terminal.snapshot.request", SessionParams(sessionId)), TerminalSnapshot.serializer()), sessionId)

    /**
     * With takeover true, the flag asks the relay to grant control even if another holder has it.
     */
    suspend fun acquireControl(sessionId: String, takeover: Boolean = false): ControlGrant =
        decode(rpc("control.acquire", AcquireControlParams(sessionId, takeover)), ControlGrant.serializer())

    suspend fun renewControl(sessionId: String, leaseId: String): ControlGrant =
        decode(rpc("control.renew", LeaseParams(sessionId, leaseId)), ControlGrant.serializer())

    /**
     * Best effort like unsubscribe: release failures are swallowed.
     */
    suspend fun releaseControl(sessionId: String, leaseId: String) {
        runCatching { rpc("control.release", LeaseParams(sessionId, leaseId)) }
    }

    /**
     * With a key, input is sealed with sequence 0 in its associated data and sent with enc "v1";
     * without one, raw bytes go out with enc null. A null from seal throws before anything is
     * sent.
     */
    suspend fun sendTerminalInput(sessionId: String, leaseId: String, data: ByteArray) {
        val envelope = terminalKey?.let {
            E2ee.seal(data, it, E2ee.aad("terminal.input", sessionId, 0L)) ?: throw E2eeValidationException()
        }
        rpc(
            "terminal.input",
            TerminalInputParams(sessionId, leaseId, (envelope ?: data).base64Encode(), if (envelope == null) null else "v1"),
        )
    }

    suspend fun sendTerminalKey(sessionId: String, leaseId: String, key: String) {
        rpc("terminal.key", TerminalKeyParams(sessionId, leaseId, key))
    }

    /**
     * The caller's requestId is both a param and the rpc id, so the caller can match the reply to
     * its own request.
     */
    suspend fun scrollTerminal(sessionId: String, leaseId: String, direction: String, lines: Int, requestId: String): JsonElement =
        rpc(
            "terminal.scroll",
            json.encodeToJsonElement(TerminalScrollParams(sessionId, leaseId, direction, lines, requestId)),
            requestId,
        )

    suspend fun resizeTerminal(sessionId: String, leaseId: String, columns: Int, rows: Int) {
        rpc("terminal.resize", TerminalResizeParams(sessionId, leaseId, columns, rows))
    }

    /**
     * Four cases: no key and plaintext returns as is; a key with plaintext throws; "v1" without a
     * key throws; "v1" with a key returns the opened snapshot or throws if it fails to open.
     */
    private fun openSubscription(value: TerminalSubscription, sessionId: String): TerminalSubscription {
        val key = terminalKey
        if (value.enc != "v1") {
            if (key != null) throw E2eeValidationException()
            return value
        }
        val requiredKey = key ?: throw E2eeValidationException()
        val opened = E2ee.open(
            value.snapshotBytes(),
            requiredKey,
            E2ee.aad("terminal.subscribe.result", sessionId, value.sequence),
        ) ?: throw E2eeValidationException()
        return value.withSnapshot(opened)
    }

    /**
     * Same rules as openSubscription, with a different associated-data label binding the payload
     * to this request type.
     */
    private fun openSnapshot(value: TerminalSnapshot, sessionId: String): TerminalSnapshot {
        val key = terminalKey
        if (value.enc != "v1") {
            if (key != null) throw E2eeValidationException()
            return value
        }
        val requiredKey = key ?: throw E2eeValidationException()
        val opened = E2ee.open(
            value.snapshotBytes(),
            requiredKey,
            E2ee.aad("terminal.snapshot.request", sessionId, value.sequence),
        ) ?: throw E2eeValidationException()
        return value.withSnapshot(opened)
    }

    /**
     * Decoding failures propagate to the calling wrapper unchanged.
     */
    private fun <T> decode(value: JsonElement, serializer: DeserializationStrategy<T>): T =
        json.decodeFromJsonElement(serializer, value)

    private companion object {
        // Applies to each rpc call separately.
        const val RPC_TIMEOUT_MS = 30_000L
    }
}
