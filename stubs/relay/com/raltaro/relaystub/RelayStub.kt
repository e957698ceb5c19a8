// Stand-in for the relay server and the paired Mac, which can't be had here (not part of the app).
// This file: the relay's HTTP side (pairing offer, claim, status, device revoke and push registration),
// the device tokens, and the WebSocket upgrade of /v1/device. Served by OkHttp's MockWebServer.
package com.raltaro.relaystub

import com.raltaro.android.core.protocol.PairingPayload
import com.raltaro.android.core.protocol.RemoteTerminalSession
import com.raltaro.android.core.protocol.protocolJson
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A device the relay issued a token to. */
class StubDevice(val deviceId: String, val token: String, val name: String)

/** One POST /v1/devices/self/push, as received. */
data class PushRegistration(
    val deviceId: String,
    val platform: String,
    val provider: String,
    val token: String,
    val production: Boolean,
)

/**
 * The relay and one Mac with one pairing offer. [start] listens on 127.0.0.1:[requestedPort]
 * (0 = a free port); [pairingCode] is the code the app accepts. [plain] leaves the E2EE key out of
 * the code; [deny] makes the Mac deny the pairing.
 */
class RelayStub(
    private val requestedPort: Int = 0,
    val plain: Boolean = false,
    val deny: Boolean = false,
    initialSessions: Int = 1,
    offerTtlMs: Long = 30 * 60_000L,
    internal val log: (String) -> Unit = { println("[relay-stub] $it") },
) {
    internal val lock = Any()
    private val server = MockWebServer()
    val hostId: String = UUID.randomUUID().toString()
    val hostName = "Stub Mac"
    private val offerId = randomToken(12)
    private val claimSecret = randomToken(18)
    private val expiresAtMs = System.currentTimeMillis() + offerTtlMs
    /** The pairing's E2EE root key, 32 bytes in URL-safe Base64; null in plain mode. */
    val e2eeRootKey: String? = if (plain) null else randomToken(32)
    internal val mac = StubMac(this, initialSessions)
    private val devices = mutableMapOf<String, StubDevice>() // by token
    internal val links = mutableListOf<DeviceLink>()
    private var claim: Claim? = null

    /** The pending claim of the offer; the Mac decides at the first status poll. */
    private class Claim(val deviceName: String, var decided: Boolean = false, var device: StubDevice? = null)

    val revokedDevices: MutableList<String> = CopyOnWriteArrayList()
    val pushRegistrations: MutableList<PushRegistration> = CopyOnWriteArrayList()

    val port: Int get() = server.port
    val relayUrl: String get() = "ws://127.0.0.1:$port/v1/host"
    val httpBaseUrl: String get() = "http://127.0.0.1:$port"
    val offer: PairingPayload
        get() = PairingPayload(
            relayUrl = relayUrl, hostId = hostId, offerId = offerId, claimSecret = claimSecret,
            expiresAtMs = expiresAtMs, e2eeKey = e2eeRootKey, hostName = hostName,
        )
    val pairingCode: String get() = protocolJson.encodeToString(PairingPayload.serializer(), offer)

    val pairedDevices: List<StubDevice> get() = synchronized(lock) { devices.values.toList() }
    val sessions: List<RemoteTerminalSession> get() = synchronized(lock) { mac.sessionList() }

    /** Everything the session's terminal has printed that is still kept (its snapshot). */
    fun transcript(sessionId: String): String = synchronized(lock) { String(mac.session(sessionId).transcript(), Charsets.UTF_8) }

    /** Runs a "#" line on the session as if typed there (no typing device: #revoke does nothing). */
    fun command(sessionId: String, line: String) = synchronized(lock) { mac.command(null, mac.session(sessionId), line) }

    /** Prints [text] on the session's terminal, as a program on the Mac would. */
    fun print(sessionId: String, text: String) = synchronized(lock) { mac.emit(mac.session(sessionId), text.toByteArray()) }

    /** Issues a token without the pairing flow (a second device for tests). */
    fun registerDevice(name: String = "test device"): StubDevice = synchronized(lock) { newDevice(name) }

    fun start(): RelayStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        return this
    }

    fun shutdown() {
        mac.shutdown()
        runCatching { server.shutdown() }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        if (path == "/v1/device") return upgrade(request)
        if (request.method != "POST") return error(405, "不支持的请求")
        val body = runCatching { protocolJson.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
        return when (path) {
            "/v1/pairing/claim" -> body?.let(::claim)
            "/v1/pairing/status" -> body?.let(::status)
            "/v1/devices/self/revoke" -> authorized(request)?.let(::revoke) ?: error(401, "设备令牌无效")
            "/v1/devices/self/push" -> {
                val device = authorized(request) ?: return error(401, "设备令牌无效")
                body?.let { push(device, it) }
            }
            else -> return error(404, "未知的接口")
        } ?: error(400, "请求格式无效")
    }

    private fun offerError(body: JsonObject): MockResponse? = when {
        body.text("offerId") != offerId -> error(404, "配对码不存在或已失效")
        body.text("claimSecret") != claimSecret -> error(403, "配对密钥不正确")
        else -> null
    }

    private fun claim(body: JsonObject): MockResponse {
        offerError(body)?.let { return it }
        if (System.currentTimeMillis() >= expiresAtMs) return error(410, "配对码已过期，请在 Mac 上重新生成")
        val name = body.text("deviceName") ?: "Android"
        claim = Claim(name)
        log("claim from \"$name\" (e2ee ${body.text("e2ee") ?: "none"}); waiting for the Mac")
        return ok(buildJsonObject { put("claimId", randomToken(9)); put("status", "waiting_for_host") })
    }

    private fun status(body: JsonObject): MockResponse {
        offerError(body)?.let { return it }
        val current = claim ?: return error(409, "配对码尚未被认领")
        val status = when {
            System.currentTimeMillis() >= expiresAtMs && current.device == null -> "expired"
            !current.decided -> {
                // The Mac is shown the request at the first poll and answers it; later polls see the answer.
                current.decided = true
                if (!deny) current.device = newDevice(current.deviceName)
                log(if (deny) "the Mac denies \"${current.deviceName}\"" else "the Mac approves \"${current.deviceName}\"")
                "waiting_for_host"
            }
            current.device == null -> "denied"
            else -> "approved"
        }
        val device = current.device
        return ok(buildJsonObject {
            put("status", status)
            if (status == "approved" && device != null) {
                put("deviceId", device.deviceId)
                put("deviceToken", device.token)
                put("permissions", buildJsonArray { add(JsonPrimitive("controller")) })
            }
        })
    }

    private fun revoke(device: StubDevice): MockResponse {
        dropDevice(device)
        revokedDevices += device.deviceId
        log("revoke: device ${device.deviceId} (\"${device.name}\")")
        return ok(buildJsonObject { put("ok", true) })
    }

    private fun push(device: StubDevice, body: JsonObject): MockResponse {
        val token = body.text("token")?.takeIf { it.isNotBlank() } ?: return error(400, "缺少推送令牌")
        val record = PushRegistration(
            device.deviceId, body.text("platform").orEmpty(), body.text("provider").orEmpty(), token,
            (body["production"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
        pushRegistrations += record
        log("push: device ${device.deviceId} ${record.platform}/${record.provider} token ${token.take(8)}… production=${record.production}")
        return ok(buildJsonObject { put("ok", true) })
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        val device = authorized(request) ?: return error(401, "设备令牌无效")
        return MockResponse().withWebSocketUpgrade(DeviceLink(this, device))
    }

    /** Forgets the device's token and closes its connections (HTTP revoke, #revoke). */
    internal fun dropDevice(device: StubDevice) {
        devices.remove(device.token)
        links.filter { it.device === device }.forEach { it.close() }
    }

    private fun authorized(request: RecordedRequest): StubDevice? {
        val header = request.getHeader("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        return devices[header.removePrefix("Bearer ").trim()]
    }

    private fun newDevice(name: String): StubDevice =
        StubDevice(UUID.randomUUID().toString(), randomToken(32), name).also { devices[it.token] = it }

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private fun ok(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("error", message) }.toString())

    private companion object {
        val random = SecureRandom()
        // Held so the logging level stays set: MockWebServer logs every request at INFO.
        val serverLogger: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        fun randomToken(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    }
}
