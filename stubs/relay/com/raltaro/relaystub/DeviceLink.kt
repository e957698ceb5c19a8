// Stand-in for the relay server and the paired Mac, which can't be had here (not part of the app).
// This file: one device's WebSocket on /v1/device - the device.hello handshake, RPC requests answered
// by requestId, events pushed to the device, and the per-device E2EE sealing of terminal bytes.
package com.raltaro.relaystub

import com.raltaro.android.core.crypto.E2ee
import com.raltaro.android.core.protocol.IncomingEnvelope
import com.raltaro.android.core.protocol.MessageTypes
import com.raltaro.android.core.protocol.RpcRequest
import com.raltaro.android.core.protocol.protocolJson
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** An RPC failure, sent back as error {code, message}. */
internal class RpcError(val code: String, message: String) : Exception(message)

internal class DeviceLink(private val stub: RelayStub, val device: StubDevice) : WebSocketListener() {
    private var socket: WebSocket? = null
    /** Set by device.hello; events and RPCs wait for it. */
    var ready = false
        private set
    /** The per-device terminal key the app derives from the same root key; null without E2EE. */
    private val terminalKey: ByteArray? = stub.e2eeRootKey?.let { E2ee.terminalKey(it, device.deviceId) }
    /** Whether terminal bytes are sealed ("v1") on this link. */
    val keyed: Boolean get() = terminalKey != null

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(stub.lock) {
        socket = webSocket
        stub.links += this
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(stub.lock) {
        // A link closed by the relay (device revoked) is not served while its close handshake runs.
        if (this in stub.links) handle(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        detach()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = detach()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = detach()

    private fun detach() = synchronized(stub.lock) {
        if (stub.links.remove(this)) {
            stub.mac.detach(this)
            stub.log("device ${device.deviceId} disconnected")
        }
    }

    /** Closes the link from the relay's side; called with the lock held. */
    fun close() {
        socket?.close(1000, "revoked")
        detach()
    }

    fun send(message: JsonObject) {
        socket?.send(message.toString())
    }

    fun event(type: String, build: MutableMap<String, JsonElement>.() -> Unit = {}) =
        send(JsonObject(mutableMapOf<String, JsonElement>("type" to JsonPrimitive(type)).apply(build)))

    private fun handle(text: String) {
        val envelope = runCatching { protocolJson.decodeFromString(IncomingEnvelope.serializer(), text) }.getOrNull()
            ?: return event(MessageTypes.RELAY_ERROR) { put("error", error("bad_request", "无法解析的消息")) }
        when (envelope.type) {
            MessageTypes.DEVICE_HELLO -> hello(envelope)
            MessageTypes.DEVICE_HEARTBEAT -> Unit
            else -> rpc(text)
        }
    }

    private fun hello(envelope: IncomingEnvelope) {
        if (envelope.hostId != stub.hostId) {
            event(MessageTypes.RELAY_ERROR) { put("error", error("unknown_host", "该设备未与此 Mac 配对")) }
            return close()
        }
        ready = true
        stub.log("device ${device.deviceId} (\"${device.name}\") connected")
        event(MessageTypes.RELAY_READY) {
            envelope.requestId?.let { put("requestId", JsonPrimitive(it)) }
            put("hostId", JsonPrimitive(stub.hostId))
            put("deviceId", JsonPrimitive(device.deviceId))
            put("permissions", JsonArray(listOf(JsonPrimitive("controller"))))
        }
        hostState(stub.mac.online)
    }

    fun hostState(online: Boolean) =
        event(if (online) MessageTypes.HOST_ONLINE else MessageTypes.HOST_OFFLINE) { put("hostId", JsonPrimitive(stub.hostId)) }

    private fun rpc(text: String) {
        val request = runCatching { protocolJson.decodeFromString(RpcRequest.serializer(), text) }.getOrNull()
            ?: return event(MessageTypes.RELAY_ERROR) { put("error", error("bad_request", "无法解析的请求")) }
        val reply = try {
            if (!ready) throw RpcError("not_ready", "设备尚未完成握手")
            "result" to stub.mac.handle(this, request.type, request.params)
        } catch (e: RpcError) {
            "error" to error(e.code, e.message.orEmpty(), request.type)
        }
        event("${request.type}.result") {
            put("schemaVersion", JsonPrimitive(MessageTypes.SCHEMA_VERSION))
            put("requestId", JsonPrimitive(request.requestId))
            put(reply.first, reply.second)
        }
    }

    /** Base64 of [bytes] and its enc: sealed under this device's key with the aad the app checks. */
    fun seal(bytes: ByteArray, messageType: String, sessionId: String, sequence: Long): Pair<String, String?> {
        val key = terminalKey ?: return base64.encodeToString(bytes) to null
        val sealed = E2ee.seal(bytes, key, E2ee.aad(messageType, sessionId, sequence))
            ?: throw RpcError("e2ee_failed", "加密失败")
        return base64.encodeToString(sealed) to MessageTypes.SCHEMA_VERSION_E2EE
    }

    /** Opens terminal.input data: sealed ("v1", sequence 0) exactly when the pairing has a key. */
    fun openInput(data: String, enc: String?, sessionId: String): ByteArray {
        val bytes = runCatching { Base64.getDecoder().decode(data) }.getOrNull() ?: throw RpcError("bad_request", "输入数据无效")
        val key = terminalKey
        return when {
            key == null && enc == null -> bytes
            key == null -> throw RpcError("e2ee_unavailable", "此配对未启用端到端加密")
            enc != MessageTypes.SCHEMA_VERSION_E2EE -> throw RpcError("e2ee_required", "此配对要求端到端加密的输入")
            else -> E2ee.open(bytes, key, E2ee.aad(MessageTypes.TERMINAL_INPUT, sessionId, 0L))
                ?: throw RpcError("e2ee_failed", "无法解密输入")
        }
    }

    fun output(subscriptionId: String, sessionId: String, sequence: Long, bytes: ByteArray) {
        val (data, enc) = seal(bytes, MessageTypes.TERMINAL_OUTPUT, sessionId, sequence)
        event(MessageTypes.TERMINAL_OUTPUT) {
            put("subscriptionId", JsonPrimitive(subscriptionId))
            put("sessionId", JsonPrimitive(sessionId))
            put("sequence", JsonPrimitive(sequence))
            put("data", JsonPrimitive(data))
            enc?.let { put("enc", JsonPrimitive(it)) }
        }
    }

    /** An error object; an RPC's also names the request it answers, a field the app does not read. */
    private fun error(code: String, message: String, requestType: String? = null) = buildJsonObject {
        put("code", code)
        put("message", message)
        requestType?.let { put("requestType", it) }
    }

    private companion object {
        val base64: Base64.Encoder = Base64.getEncoder()
    }
}
