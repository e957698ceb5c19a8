// Stand-in for the relay server and the paired Mac, which can't be had here (not part of the app).
// This file: the Mac - its terminal sessions, control leases, subscriptions and output sequence (plain,
// or tmux-native-v1 frames on keyed pairings), and the echo shell each session runs (it runs no
// commands; "#" lines drive the app's other paths).
package com.raltaro.relaystub

import com.raltaro.android.core.protocol.AcquireControlParams
import com.raltaro.android.core.protocol.AgentNotice
import com.raltaro.android.core.protocol.ControlGrant
import com.raltaro.android.core.protocol.LeaseParams
import com.raltaro.android.core.protocol.MessageTypes
import com.raltaro.android.core.protocol.NativeTerminalEnvelope
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.protocol.RenameSessionParams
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
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One terminal session on the Mac. Its output so far is kept as its snapshot. */
internal class StubSession(val id: String, var name: String) {
    val createdAtMs = System.currentTimeMillis()
    var updatedAtMs = createdAtMs
    var version = 1L
    var lifecycle = "active"
    var agent: String? = null
    var agentState: String? = null
    var notice: AgentNotice? = null
    var columns = 80
    var rows = 24
    var alternate = false
    var altOffset = 0
    /** Sequence of the last output chunk; the snapshot covers everything up to it. */
    var sequence = 0L
    var lease: Lease? = null
    val line = ByteArrayOutputStream()
    private var output = ByteArrayOutputStream()

    class Lease(val deviceId: String, val leaseId: String, var expiresAtMs: Long)

    fun transcript(): ByteArray = output.toByteArray()

    fun append(bytes: ByteArray) {
        output.write(bytes)
        if (output.size() <= MAX_TRANSCRIPT) return
        // Keep the newest part, cut at a line start.
        val all = output.toByteArray()
        val cut = all.size - MAX_TRANSCRIPT / 2
        val from = (cut until all.size).firstOrNull { all[it] == '\n'.code.toByte() }?.plus(1) ?: cut
        output = ByteArrayOutputStream().apply { write(all, from, all.size - from) }
    }

    /** Drops the last UTF-8 character of the line being typed. */
    fun eraseChar(): Boolean {
        val bytes = line.toByteArray()
        if (bytes.isEmpty()) return false
        var end = bytes.size - 1
        while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
        line.reset()
        line.write(bytes, 0, end)
        return true
    }

    private companion object {
        const val MAX_TRANSCRIPT = 256 * 1024
    }
}

internal class StubMac(private val stub: RelayStub, initialSessions: Int) {
    private val sessions = mutableListOf<StubSession>()
    /** A device's stream of a session; a native one numbers its own data frames, under its id as their epoch. */
    private class Subscription(val link: DeviceLink, val sessionId: String, val native: Boolean = false) {
        var sequence = 0L
    }
    private val subscriptions = mutableMapOf<String, Subscription>()
    private var created = 0
    var online = true
        private set
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-stub-timer").apply { isDaemon = true } }

    init {
        repeat(initialSessions) { newSession() }
    }

    fun shutdown() {
        timer.shutdownNow()
    }

    fun session(sessionId: String): StubSession =
        sessions.firstOrNull { it.id == sessionId } ?: throw RpcError("session_not_found", "会话不存在")

    fun sessionList(): List<RemoteTerminalSession> = sessions.map { it.remote() }

    fun detach(link: DeviceLink) {
        subscriptions.values.removeAll { it.link === link }
    }

    fun handle(link: DeviceLink, type: String, params: JsonElement): JsonElement {
        if (!online) throw RpcError("host_offline", "Mac 上的 RaltaRo 服务已离线")
        return when (type) {
            MessageTypes.SESSIONS_LIST -> buildJsonObject {
                put("sessions", JsonArray(sessions.map { encode(RemoteTerminalSession.serializer(), it.remote()) }))
                put("generatedAtMs", System.currentTimeMillis())
            }
            MessageTypes.SESSION_CREATE -> mutation(newSession().also { broadcast(MessageTypes.SESSION_CREATED, it) })
            MessageTypes.SESSION_RENAME -> {
                val p = params.decode(RenameSessionParams.serializer())
                val s = session(p.sessionId)
                val name = p.displayName.trim()
                if (name.isEmpty()) throw RpcError("invalid_name", "会话名称不能为空")
                if (p.expectedVersion != s.version) throw RpcError("version_conflict", "会话已在别处修改，请刷新后重试")
                s.name = name
                mutation(changed(s))
            }
            MessageTypes.SESSION_STOP -> {
                val p = params.decode(StopSessionParams.serializer())
                val s = session(p.sessionId)
                if (!p.confirmed) throw RpcError("confirmation_required", "关闭会话需要确认")
                if (s.lifecycle == "active") {
                    emit(s, "\r\n[session ended]\r\n".toByteArray())
                    s.lifecycle = "ended"
                    s.lease = null
                    changed(s)
                }
                mutation(s)
            }
            MessageTypes.TERMINAL_SUBSCRIBE -> subscribe(link, params.decode(SubscribeParams.serializer()))
            MessageTypes.TERMINAL_UNSUBSCRIBE -> {
                val id = params.decode(SubscriptionParams.serializer()).subscriptionId
                if (subscriptions[id]?.link === link) subscriptions.remove(id)
                JsonObject(emptyMap())
            }
            MessageTypes.TERMINAL_SNAPSHOT_REQUEST -> {
                val s = session(params.decode(SessionParams.serializer()).sessionId)
                val (data, enc) = link.seal(s.transcript(), MessageTypes.TERMINAL_SNAPSHOT_REQUEST, s.id, s.sequence)
                encode(TerminalSnapshot.serializer(), TerminalSnapshot(data, s.sequence, enc))
            }
            MessageTypes.TERMINAL_INPUT -> {
                val p = params.decode(TerminalInputParams.serializer())
                val s = controlled(link, p.sessionId, p.leaseId)
                type(link, s, link.openInput(p.data, p.enc, s.id))
                JsonObject(emptyMap())
            }
            MessageTypes.TERMINAL_KEY -> {
                val p = params.decode(TerminalKeyParams.serializer())
                val s = controlled(link, p.sessionId, p.leaseId)
                type(link, s, KEYS[p.key] ?: throw RpcError("unknown_key", "未知按键：${p.key}"))
                JsonObject(emptyMap())
            }
            MessageTypes.TERMINAL_RESIZE -> {
                val p = params.decode(TerminalResizeParams.serializer())
                val s = controlled(link, p.sessionId, p.leaseId)
                resize(s, p.columns, p.rows)
                buildJsonObject { put("columns", s.columns); put("rows", s.rows) }
            }
            MessageTypes.TERMINAL_SCROLL -> scroll(link, params.decode(TerminalScrollParams.serializer()))
            MessageTypes.CONTROL_ACQUIRE -> acquire(link, params.decode(AcquireControlParams.serializer()))
            MessageTypes.CONTROL_RENEW -> {
                val p = params.decode(LeaseParams.serializer())
                val lease = controlled(link, p.sessionId, p.leaseId).lease!!
                lease.expiresAtMs = System.currentTimeMillis() + LEASE_MS
                encode(ControlGrant.serializer(), ControlGrant(lease.leaseId, lease.expiresAtMs))
            }
            MessageTypes.CONTROL_RELEASE -> {
                val p = params.decode(LeaseParams.serializer())
                val s = session(p.sessionId)
                if (s.lease?.leaseId == p.leaseId && s.lease?.deviceId == link.device.deviceId) s.lease = null
                JsonObject(emptyMap())
            }
            else -> throw RpcError(MessageTypes.REQUEST_NOT_SUPPORTED, "不支持的请求：$type")
        }
    }

    private fun subscribe(link: DeviceLink, p: SubscribeParams): JsonElement {
        val s = session(p.sessionId)
        p.replacesSubscriptionId?.let { old -> if (subscriptions[old]?.link === link) subscriptions.remove(old) }
        // The Mac fits its terminal to the newest viewer.
        resize(s, p.columns, p.rows)
        val id = UUID.randomUUID().toString().replace("-", "")
        // Keyed pairings offer the native transport; it is sealed ("v1") only, so plain ones keep the plain one.
        val canReplace = link.keyed
        val nonce = p.nativeNonce
        if (canReplace && p.transport == NativeTerminalEnvelope.TRANSPORT && nonce != null) {
            val sub = Subscription(link, s.id, native = true)
            subscriptions[id] = sub
            // After the answer, the first data frame redraws what the screen holds: a reset, then its output.
            timer.execute { synchronized(stub.lock) { if (subscriptions[id] === sub) send(id, sub, s, RESET + s.transcript()) } }
            val start = NATIVE_START + "$id$nonce".toByteArray() + size(s.columns) + size(s.rows)
            val (frame, enc) = link.seal(start, MessageTypes.TERMINAL_SUBSCRIBE_RESULT, s.id, sub.sequence)
            return encode(
                TerminalSubscription.serializer(),
                TerminalSubscription(id, frame, sub.sequence, s.columns, s.rows, s.alternate, enc, NativeTerminalEnvelope.TRANSPORT, true),
            )
        }
        subscriptions[id] = Subscription(link, s.id)
        val (snapshot, enc) = link.seal(s.transcript(), MessageTypes.TERMINAL_SUBSCRIBE_RESULT, s.id, s.sequence)
        return encode(
            TerminalSubscription.serializer(),
            TerminalSubscription(id, snapshot, s.sequence, s.columns, s.rows, s.alternate, enc, null, canReplace),
        )
    }

    /** [bytes] to one subscriber: as they are on the plain transport, as a data frame under its epoch on the native one. */
    private fun send(id: String, sub: Subscription, s: StubSession, bytes: ByteArray) =
        if (sub.native) sub.link.output(id, s.id, ++sub.sequence, NATIVE_DATA + id.toByteArray() + bytes)
        else sub.link.output(id, s.id, s.sequence, bytes)

    private fun acquire(link: DeviceLink, p: AcquireControlParams): JsonElement {
        val s = session(p.sessionId)
        if (s.lifecycle != "active") throw RpcError("session_ended", "会话已结束")
        val now = System.currentTimeMillis()
        val held = s.lease?.takeIf { it.expiresAtMs > now && it.deviceId != link.device.deviceId }
        if (held != null) {
            if (!p.takeover) throw RpcError("control_held", "该会话正由另一台设备控制")
            stub.links.filter { it.device.deviceId == held.deviceId && it.ready }.forEach {
                it.event(MessageTypes.CONTROL_REVOKED) {
                    put("payload", buildJsonObject { put("sessionId", s.id); put("reason", "takeover") })
                }
            }
            stub.log("control of ${s.name} taken over by ${link.device.deviceId}")
        }
        val lease = StubSession.Lease(link.device.deviceId, UUID.randomUUID().toString(), now + LEASE_MS)
        s.lease = lease
        return encode(ControlGrant.serializer(), ControlGrant(lease.leaseId, lease.expiresAtMs))
    }

    /** The session, when [link]'s device holds its current, unexpired lease [leaseId]. */
    private fun controlled(link: DeviceLink, sessionId: String, leaseId: String): StubSession {
        val s = session(sessionId)
        val lease = s.lease
        if (lease == null || lease.leaseId != leaseId || lease.deviceId != link.device.deviceId ||
            lease.expiresAtMs <= System.currentTimeMillis()
        ) {
            throw RpcError("lease_invalid", "没有该会话的控制权")
        }
        if (s.lifecycle != "active") throw RpcError("session_ended", "会话已结束")
        return s
    }

    private fun scroll(link: DeviceLink, p: TerminalScrollParams): JsonElement {
        val s = controlled(link, p.sessionId, p.leaseId)
        val step = when (p.direction) {
            "up" -> -p.lines
            "down" -> p.lines
            else -> throw RpcError("bad_request", "未知的滚动方向：${p.direction}")
        }
        // Only the alternate screen scrolls on the Mac; the main buffer's scrollback is the app's own.
        if (s.alternate) {
            val offset = (s.altOffset + step).coerceIn(0, (ALT_LINES - (s.rows - 1)).coerceAtLeast(0))
            if (offset != s.altOffset) {
                s.altOffset = offset
                drawAlt(s)
            }
        }
        return buildJsonObject {
            p.clientRequestId?.let { put("clientRequestId", it) }
            put("scrolled", s.alternate)
            put("offset", s.altOffset)
        }
    }

    private fun resize(s: StubSession, columns: Int, rows: Int) {
        if (columns <= 0 || rows <= 0 || (columns == s.columns && rows == s.rows)) return
        s.columns = columns
        s.rows = rows
        if (s.alternate) drawAlt(s)
    }

    /** Echo shell: bytes typed into the session come back as output, as a terminal in cooked mode echoes them. */
    private fun type(origin: DeviceLink?, s: StubSession, bytes: ByteArray) {
        val out = ByteArrayOutputStream()
        for (b in bytes) {
            when (val c = b.toInt() and 0xFF) {
                // On Enter the typed line is only echoed and followed by a new prompt: nothing is
                // executed, where a shell in a real terminal would run the line. Only a line
                // starting with "#" (after escape sequences and control bytes are stripped) does
                // anything, and it goes to command.
                0x0D, 0x0A -> {
                    out.write(CRLF)
                    // Escape sequences (arrow keys) and other control bytes typed into the line are not part of a command.
                    val line = String(s.line.toByteArray(), Charsets.UTF_8).replace(ESCAPES, "").filter { it == '\t' || !it.isISOControl() }.trim()
                    s.line.reset()
                    if (line.startsWith("#")) {
                        emit(s, out.toByteArray())
                        out.reset()
                        command(origin, s, line)
                    }
                    out.write(PROMPT)
                }
                0x7F, 0x08 -> if (s.eraseChar()) out.write("\b \b".toByteArray())
                0x03 -> {
                    s.line.reset()
                    out.write("^C".toByteArray() + CRLF + PROMPT)
                }
                0x09 -> { s.line.write(c); out.write(c) }
                in 0x00..0x1F -> { s.line.write(c); out.write("^${(c + 64).toChar()}".toByteArray()) }
                else -> { s.line.write(c); out.write(c) }
            }
        }
        if (out.size() > 0) emit(s, out.toByteArray())
    }

    /** A "#" line typed in [s] (by [origin]'s device, if any). */
    fun command(origin: DeviceLink?, s: StubSession, line: String) {
        val args = line.removePrefix("#").trim().split(Regex("\\s+"))
        // These "#" lines are the only way this stub changes the agent state, the agent notice,
        // the online state, the device's pairing or the alternate screen. A real shell gives them
        // no special meaning.
        val reply: String? = when (args[0]) {
            "wait" -> {
                s.agent = s.agent ?: "claude"
                s.agentState = "waiting_permission"
                changed(s)
                "agent waiting for permission"
            }
            "idle" -> {
                s.agentState = "idle"
                s.notice = null
                changed(s)
                "agent idle"
            }
            "notice" -> {
                val kind = args.getOrElse(1) { "completed" }
                s.agent = s.agent ?: "claude"
                s.notice = AgentNotice(UUID.randomUUID().toString(), kind, s.agent, s.id, s.name, System.currentTimeMillis())
                changed(s)
                "agent notice \"$kind\" sent"
            }
            "offline" -> {
                val seconds = args.getOrNull(1)?.toLongOrNull() ?: 10L
                emit(s, "[stub] the Mac goes offline for ${seconds}s\r\n".toByteArray())
                setOnline(false)
                timer.schedule(Runnable { synchronized(stub.lock) { setOnline(true) } }, seconds, TimeUnit.SECONDS)
                null
            }
            "online" -> {
                setOnline(true)
                "the Mac is online"
            }
            "revoke" -> if (origin == null) "no device typed this" else {
                emit(s, "[stub] revoking device ${origin.device.deviceId}\r\n".toByteArray())
                stub.links.filter { it.device === origin.device && it.ready }.forEach { it.event(MessageTypes.DEVICE_REVOKED) }
                stub.dropDevice(origin.device)
                stub.log("device ${origin.device.deviceId} revoked by #revoke")
                null
            }
            "alt" -> {
                s.alternate = !s.alternate
                if (s.alternate) {
                    s.altOffset = 0
                    emit(s, "\u001b[?1049h".toByteArray())
                    drawAlt(s)
                    null
                } else {
                    emit(s, "\u001b[?1049l".toByteArray())
                    "left the alternate buffer"
                }
            }
            "help" -> HELP
            else -> "unknown command #${args[0]} (try #help)"
        }
        reply?.let { emit(s, "[stub] ${it.replace("\n", "\r\n")}\r\n".toByteArray()) }
    }

    private fun setOnline(value: Boolean) {
        if (online == value) return
        online = value
        stub.links.filter { it.ready }.forEach { it.hostState(value) }
        stub.log(if (value) "the Mac is online" else "the Mac is offline")
    }

    /** The alternate screen: a page of numbered lines from [StubSession.altOffset], and a status line. */
    private fun drawAlt(s: StubSession) {
        val page = StringBuilder("\u001b[H\u001b[2J")
        // This page is made of generated lines numbered from altOffset + 1, not the screen of a
        // real full-screen program. Each scroll or resize sends the whole page again, after a
        // cursor-home and clear-screen.
        for (i in 1 until s.rows) page.append("line ${s.altOffset + i}\r\n")
        page.append("-- alternate buffer ${s.altOffset + 1}/$ALT_LINES: drag to scroll, #alt leaves --")
        emit(s, page.toString().toByteArray())
    }

    /** One output chunk: the next sequence, kept in the snapshot and sent to every subscriber. */
    fun emit(s: StubSession, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        s.sequence += 1
        s.append(bytes)
        subscriptions.filterValues { it.sessionId == s.id }.forEach { (id, sub) -> send(id, sub, s, bytes) }
    }

    private fun newSession(): StubSession {
        created += 1
        val s = StubSession(UUID.randomUUID().toString(), "shell $created")
        sessions += s
        emit(s, ("Echo shell on ${stub.hostName} (a stand-in: it echoes what you type). Type #help.\r\n").toByteArray() + PROMPT)
        return s
    }

    /** A change to the session record: version and time bumped, session.updated pushed. */
    private fun changed(s: StubSession): StubSession {
        s.version += 1
        s.updatedAtMs = System.currentTimeMillis()
        broadcast(MessageTypes.SESSION_UPDATED, s)
        return s
    }

    private fun broadcast(type: String, s: StubSession) {
        val payload = encode(RemoteTerminalSession.serializer(), s.remote())
        stub.links.filter { it.ready }.forEach { it.event(type) { put("payload", payload) } }
    }

    private fun mutation(s: StubSession) = encode(SessionMutationResult.serializer(), SessionMutationResult(s.remote()))

    private fun StubSession.remote() = RemoteTerminalSession(
        sessionId = id, displayName = name, version = version, terminalBundleId = "stub.echo-shell",
        lifecycleState = lifecycle, activityState = "idle",
        clientAttached = subscriptions.values.any { it.sessionId == id }, agentState = agentState, agent = agent,
        updatedAtMs = updatedAtMs, createdAtMs = createdAtMs, agentNotice = notice,
    )

    /** A big-endian 16-bit size, as the start frame carries it. */
    private fun size(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun <T> encode(serializer: KSerializer<T>, value: T): JsonElement = protocolJson.encodeToJsonElement(serializer, value)

    private fun <T> JsonElement.decode(serializer: KSerializer<T>): T =
        runCatching { protocolJson.decodeFromJsonElement(serializer, this) }.getOrElse { throw RpcError("bad_request", "请求参数无效") }

    private companion object {
        const val LEASE_MS = 60_000L
        const val ALT_LINES = 200
        /** tmux-native-v1 frame heads: a start frame, a data frame (each followed by the 32-hex epoch). */
        val NATIVE_START = byteArrayOf(0x00) + "THN1S".toByteArray()
        val NATIVE_DATA = byteArrayOf(0x00) + "THN1D".toByteArray()
        val RESET = "\u001bc".toByteArray()
        val CRLF = "\r\n".toByteArray()
        val PROMPT = "$ ".toByteArray()
        val ESCAPES = Regex("\u001b(\\[[0-9;?]*[@-~]|.)?")
        /** TerminalScreen's fixed keys (and the composer's enter) as the bytes a terminal sends. */
        val KEYS = mapOf(
            "escape" to byteArrayOf(0x1B), "tab" to byteArrayOf(0x09), "c-c" to byteArrayOf(0x03),
            "left" to "\u001b[D".toByteArray(), "up" to "\u001b[A".toByteArray(), "right" to "\u001b[C".toByteArray(),
            "down" to "\u001b[B".toByteArray(), "backspace" to byteArrayOf(0x7F), "enter" to byteArrayOf(0x0D),
        )
        val HELP = """
            |#wait            agent waits for permission (session.updated)
            |#idle            agent idle, notice cleared
            |#notice [kind]   attach an agent notice (completed, input_required, permission_required, failed)
            |#offline [s]     the Mac goes offline for s seconds (default 10)
            |#online          the Mac comes back online
            |#revoke          revoke this device (device.revoked)
            |#alt             enter / leave the alternate buffer
        """.trimMargin()
    }
}
