/*
 * Manages device pairing with one or more remote hosts and keeps each host's credentials in memory
 * and on disk. A scanned code is validated, claimed at the relay, then polled in the background
 * until the host approves or rejects it. Approval writes the token and optional E2EE key through
 * PairedHostStore and inserts the host into the catalog. In-memory maps of tokens and keys mirror
 * the store, keyed by host id. After each catalog change, refreshPaired recomputes the paired flag
 * and the active host.
 */
package com.raltaro.android.core.data.pairing

import android.os.Build
import com.raltaro.android.core.crypto.E2ee
import com.raltaro.android.core.data.security.DeviceIdentityStore
import com.raltaro.android.core.protocol.DeviceRegistration
import com.raltaro.android.core.protocol.PairingException
import com.raltaro.android.core.protocol.PairingPayload
import com.raltaro.android.core.protocol.protocolJson
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 配对仓库：扫码入口 [acceptScannedCode]（认领 → 轮询 → 持久化令牌），以及
 * 启动期恢复（[deviceToken]、[registration]、[e2eeRootKeyBase64]）。多主机：全部配对信息按 hostId 存入
 * [PairedHostCatalog]（凭证另经 [PairedHostStore] 保存）；[selectHost] 切换激活主机。
 */
@Singleton
class PairingRepository @Inject constructor(
    private val httpClient: OkHttpClient,
    private val identityStore: DeviceIdentityStore,
    private val hostStore: PairedHostStore,
    private val json: Json = protocolJson,
) {
    /**
     * SupervisorJob lets a failed revoke call or claim/poll coroutine end without cancelling the
     * other coroutines launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 内部读写镜像（持久化走 PairedHostStore）；对外只读。必要时迁移旧单主机记录。
    private val initialCatalog = hostStore.migrateLegacyIfNeeded()
    /**
     * The catalog is read once at construction, after any legacy migration; after that, this flow
     * is written to first and then persisted.
     */
    private val _catalog = MutableStateFlow(initialCatalog)
    /**
     * Hosts with no stored token or key are left out of these maps, so a lookup for them returns
     * null.
     */
    private val _tokens = MutableStateFlow(loadTokens(initialCatalog))
    private val _e2eeKeys = MutableStateFlow(loadE2eeKeys(initialCatalog))
    /**
     * Starts false and is set only by refreshPaired, which init calls once the maps above exist.
     */
    private val _paired = MutableStateFlow(false)

    /** 全部已配对主机目录（多主机）；UI 主机切换器订阅它。 */
    val catalog: StateFlow<PairedHostCatalog> = _catalog.asStateFlow()

    /** 激活主机是否持有令牌（可订阅）。 */
    val paired: StateFlow<Boolean> = _paired.asStateFlow()

    /** 全部已配对主机。 */
    val hosts: List<PairedHost>
        get() = _catalog.value.hosts

    /** 当前选中的主机 id。 */
    val selectedHostId: String?
        get() = _catalog.value.selectedHostId

    /** 激活主机；`null` = 尚未配对任何主机。 */
    val activeHost: PairedHost?
        get() = _catalog.value.activeHost

    /** 激活主机的 registration（对外连接凭据）；`null` = 未配对。 */
    val registration: DeviceRegistration?
        get() = activeHost?.registration

    /** 激活主机的设备令牌。 */
    val deviceToken: String?
        get() = activeHost?.let { _tokens.value[it.id] }

    /** 激活主机的 E2EE 根密钥（raw 32 字节的 base64 串）；未配对或该主机未部署加密时为 `null`。 */
    val e2eeRootKeyBase64: String?
        get() = activeHost?.let { _e2eeKeys.value[it.id] }

    /** 激活主机是否已完成配对（持有令牌）。 */
    val isPaired: Boolean
        get() = _paired.value

    /**
     * Builds a map from host id to token, keeping only the hosts for which the store returns a
     * value.
     */
    private fun loadTokens(catalog: PairedHostCatalog): Map<String, String> =
        catalog.hosts.mapNotNull { host -> hostStore.token(host.id)?.let { host.id to it } }.toMap()

    private fun loadE2eeKeys(catalog: PairedHostCatalog): Map<String, String> =
        catalog.hosts.mapNotNull { host -> hostStore.e2eeKey(host.id)?.let { host.id to it } }.toMap()

    /** 按 hostId 取令牌 / E2EE 密钥（不限激活主机）。 */
    fun tokenFor(hostId: String): String? = _tokens.value[hostId]
    fun e2eeKeyFor(hostId: String): String? = _e2eeKeys.value[hostId]

    /**
     * Derived from the injected client, so it shares that client's configuration, with a 15-second
     * limit on each whole call.
     */
    private val pairingClient: OkHttpClient = httpClient.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Tracks only the current pairing attempt; it does not reflect switching between hosts.
     */
    private val _state = MutableStateFlow<PairingState>(PairingState.Idle)
    val state: StateFlow<PairingState> = _state.asStateFlow()

    /**
     * payload holds the offer being claimed so unpair can tell whether it is removing the target
     * of that attempt. pollJob lets a new scan, reset or unpair cancel the running attempt.
     */
    private var payload: PairingPayload? = null
    private var pollJob: Job? = null

    /**
     * The manufacturer and model are joined with a space; if both are blank, the fixed fallback
     * name is used.
     */
    val deviceName: String = listOfNotNull(Build.MANUFACTURER, Build.MODEL)
        .joinToString(" ")
        .ifBlank { "Android 设备" }

    /**
     * Must come after the flows above, because property initializers and init blocks run in source
     * order. refreshPaired may also reselect a host and save the catalog here.
     */
    init {
        refreshPaired()
        _state.value = if (_paired.value) PairingState.Paired else PairingState.Idle
    }

    /** 切换激活主机。同时重算 [isPaired]（按新主机令牌）并持久化。 */
    fun selectHost(hostId: String) {
        // select returns an equal catalog for an unknown id or for the host that is already
        // active, and this check catches that case.
        val updated = _catalog.value.select(hostId)
        if (updated == _catalog.value) return // 未变（未知 id / 已是激活）—— 避免重复写入
        _catalog.value = updated
        hostStore.saveCatalog(updated)
        refreshPaired()
    }

    /**
     * 开始配对下一台主机：重置扫码/轮询态（**不**删除已配对主机）。
     */
    fun beginAddingHost() {
        // Has the same effect as reset; stored hosts and credentials are not touched.
        pollJob?.cancel(); pollJob = null
        payload = null
        _state.value = PairingState.Idle
    }

    /**
     * 接受一段扫码/粘贴的配对码：解析 → claim → 后台轮询审批。多主机：认领新 Mac 时**追加**一条
     * [com.raltaro.android.core.data.pairing.PairedHost]（同 hostId 幂等更新）并激活它；其它已配对主机保留。
     */
    fun acceptScannedCode(value: String) {
        // A malformed code stops here with the exception's message, and no network call is made.
        val parsed = try {
            PairingPayload.decode(json, value)
        } catch (e: PairingException) {
            _state.value = PairingState.Failed(e.message ?: "配对码无效")
            return
        }
        if (parsed.isExpired) {
            _state.value = PairingState.Failed("配对码已过期，请在 Mac 上重新生成")
            return
        }
        // A missing or empty key is allowed, and the host is then paired without encryption. A
        // present key must decode to exactly KEY_SIZE bytes.
        val keyB64 = parsed.e2eeKey
        if (!keyB64.isNullOrEmpty()) {
            val keyBytes = E2ee.decodeRawBase64(keyB64)
            if (keyBytes == null || keyBytes.size != E2ee.KEY_SIZE) {
                _state.value = PairingState.Failed("配对码中的加密密钥无效")
                return
            }
        }
        // Cancelling the previous job first means only one claim/poll loop runs at a time.
        payload = parsed
        _state.value = PairingState.Claiming
        pollJob?.cancel()
        pollJob = scope.launch { claimAndPoll(parsed) }
    }

    /** 用户取消/重来：仅中止进行中的配对（保留已配对主机）。 */
    fun reset() {
        pollJob?.cancel()
        pollJob = null
        payload = null
        _state.value = PairingState.Idle
    }

    /**
     * 解除**激活**主机配对（清空该主机的令牌与 E2EE 密钥）；无激活主机时等同 [reset]。
     */
    fun unpair() {
        activeHost?.let { unpair(it.id) } ?: reset()
    }

    /**
     * 解除指定主机的配对凭证并从 [catalog] 移除它。最后一台被移除 → 状态归 Idle。
     */
    fun unpair(hostId: String) {
        // An unknown id returns here and changes nothing.
        val host = hosts.find { it.id == hostId } ?: return
        // 移除的是在途配对目标（hostId 已解析、poll 可能仍在跑）→ 中止配对，防其结果稍后注入刚清空/重配的主机。
        if (payload?.hostId == hostId) {
            pollJob?.cancel()
            pollJob = null
            payload = null
        }
        // best-effort 吊销服务器侧设备令牌。须在下方删除令牌前取出（需要该令牌）。
        // 异步且在 relay base URL 有效时才发；删除仍会完成。
        tokenFor(hostId)?.let { token ->
            scope.launch {
                // The revoke call is skipped if no HTTP base can be derived. runCatching discards
                // network errors and the response, so local removal never depends on the server.
                val base = host.registration.relayHttpBaseUrl() ?: return@launch
                val request = Request.Builder()
                    .url("$base/v1/devices/self/revoke")
                    .post(ByteArray(0).toRequestBody(null))
                    .header("Authorization", "Bearer $token")
                    .build()
                runCatching { withContext(Dispatchers.IO) { pairingClient.newCall(request).execute().close() } }
            }
        }
        // Stored credentials are removed right away, without waiting for the revoke coroutine,
        // which has already captured the token.
        hostStore.removeToken(hostId)
        hostStore.removeE2eeKey(hostId)
        _tokens.update { it - hostId }
        _e2eeKeys.update { it - hostId }
        val updated = _catalog.value.remove(hostId)
        _catalog.value = updated
        hostStore.saveCatalog(updated)
        refreshPaired()
        // In this case pollJob is cancelled but not cleared.
        if (updated.isEmpty) {
            // 已配对主机全被移除 → 中止任何进行中的配对并归 Idle（无主机可连）。
            pollJob?.cancel()
            payload = null
            _state.value = PairingState.Idle
        }
    }

    /**
     * 审批通过后写入配对结果。多主机：按 `registration.hostId` upsert 入 [catalog]（同 hostId
     * 幂等覆盖）并**激活**它；令牌写入失败返回 false 且不标记已配对。
     */
    fun applyPairingSuccess(
        payload: PairingPayload,
        deviceId: String,
        token: String,
        permissions: List<String>,
    ): Boolean {
        // permissions come from the approval response; relay URL and host id come from the scanned
        // code.
        val registration = DeviceRegistration(payload.relayUrl, payload.hostId, deviceId, permissions)
        val hostId = registration.hostId
        // existing keeps the name and pairing time on a re-pair. For example, a suggested name of
        // "  Office  " becomes "Office", and longer names are cut to 80 characters.
        val existing = hosts.find { it.id == hostId }
        // upsert：名字——建议优先（去前后空白、截顶），否则沿用现有，再由 fallback 兜底。
        val hostName = payload.hostName?.trim()?.takeIf { it.isNotEmpty() }?.take(80)
            ?: existing?.name
            ?: PairedHost.fallbackName(hostId)
        // 令牌必须先写（失败则不记账）。配对时刻沿用已有条目，仅全新配对才取当前时刻。
        if (!hostStore.storeToken(hostId, token)) return false
        // A re-pair without a key removes any earlier key for this host, so a stale key is not
        // reused. The store result for the key is not checked.
        payload.e2eeKey?.takeIf { it.isNotEmpty() }?.let { k ->
            hostStore.storeE2eeKey(hostId, k)
            _e2eeKeys.update { it + (hostId to k) }
        } ?: run {
            hostStore.removeE2eeKey(hostId)
            _e2eeKeys.update { it - hostId }
        }
        // The token map is updated only after storeToken succeeded above.
        _tokens.update { it + (hostId to token) }
        val updated = _catalog.value
            .upsert(PairedHost(registration, hostName, existing?.pairedAtMs ?: System.currentTimeMillis()))
            .select(hostId) // 新配对 / 更新的主机即激活
        _catalog.value = updated
        hostStore.saveCatalog(updated)
        // Because the token was just added for the host now selected, this sets paired to true.
        refreshPaired()
        return true
    }

    /**
     * 按激活主机重算 [isPaired]：当前激活持有令牌 → 已配对；否则自愈到首个还有令牌的主机；
     * 都没有 → 未配对。
     */
    private fun refreshPaired() {
        // Example: if active host A has no token and B does, B is selected and saved, and paired
        // becomes true. If no host has a token, the selection is left as it is and paired becomes
        // false.
        val cat = _catalog.value
        val active = cat.activeHost
        if (active == null || _tokens.value[active.id] == null) {
            val healed = cat.hosts.firstOrNull { _tokens.value[it.id] != null }
            if (healed != null && healed.id != cat.selectedHostId) {
                val healedCat = cat.select(healed.id)
                _catalog.value = healedCat
                hostStore.saveCatalog(healedCat)
            }
        }
        val healedActive = _catalog.value.activeHost
        _paired.value = healedActive != null && _tokens.value[healedActive.id] != null
    }

    /**
     * Exceptions, including the InvalidRelayUrl thrown by toHttpBase, are turned into Failed
     * states, except cancellation.
     */
    private suspend fun claimAndPoll(payload: PairingPayload) {
        try {
            val base = payload.relayUrl.toHttpBase()
            // The device's public key is sent with the claim, so the host sees which identity it
            // is approving.
            val identity = identityStore.loadOrCreate()
            val claim: ClaimResponse = postJson(
                "$base/v1/pairing/claim",
                ClaimRequest(
                    payload.offerId,
                    payload.claimSecret,
                    deviceName,
                    identity.publicKeyBase64,
                    "v1",
                ),
            )
            // Any status other than waiting_for_host ends the attempt before polling starts.
            if (claim.status != "waiting_for_host") {
                _state.value = PairingState.Failed("远程连接未进入等待 Mac 确认状态")
                return
            }
            _state.value = PairingState.WaitingForHost
            // scope.isActive checks the whole scope, not this job. Cancelling the job is detected
            // when delay throws. The loop polls every two seconds until a final status arrives or
            // the job is cancelled.
            while (scope.isActive) {
                delay(2000)
                val status: StatusResponse = postJson(
                    "$base/v1/pairing/status",
                    StatusRequest(payload.offerId, payload.claimSecret),
                )
                when (status.status) {
                    "approved" -> {
                        // An approval missing the device id or token is treated as a failure, and
                        // nothing is saved.
                        if (status.deviceToken != null && status.deviceId != null) {
                            // [applyPairingSuccess] 会 upsert 并持久化目录。
                            if (!applyPairingSuccess(payload, status.deviceId, status.deviceToken, status.permissions ?: emptyList())) {
                                _state.value = PairingState.Failed("无法保存配对凭据，请重试；若仍失败，请在 Mac 上重新生成配对码")
                                return
                            }
                            _state.value = PairingState.Paired
                        } else {
                            _state.value = PairingState.Failed("配对响应缺少设备凭据")
                        }
                        return
                    }
                    "denied" -> {
                        _state.value = PairingState.Failed("Mac 已拒绝配对")
                        return
                    }
                    "expired" -> {
                        _state.value = PairingState.Failed("配对码已过期")
                        return
                    }
                    else -> Unit // 其它状态 → 继续轮询
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not caught by the generic Exception branch and
            // shown as Failed.
            throw e
        } catch (e: PairingException) {
            _state.value = PairingState.Failed(e.message ?: "配对失败")
        } catch (e: Exception) {
            _state.value = PairingState.Failed(e.message ?: "配对失败")
        }
    }

    /**
     * reified lets the serializer for B and R be resolved at each call site. The blocking OkHttp
     * call runs on the IO dispatcher.
     */
    private suspend inline fun <reified B, reified R> postJson(url: String, body: B): R =
        withContext(Dispatchers.IO) {
            val bytes = json.encodeToString(body).toByteArray(Charsets.UTF_8)
            val request = Request.Builder()
                .url(url)
                .post(bytes.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // use closes the response even when this block throws.
            pairingClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A server error body of the form {"error": ...} supplies the message. An
                    // unparseable or blank error falls back to the HTTP status code.
                    val serverError = runCatching { json.decodeFromString(ServerError.serializer(), text).error }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                    throw PairingException.Server(serverError ?: "远程连接失败：HTTP ${response.code}")
                }
                // A successful response that cannot be decoded as R becomes BadResponse, not a
                // serialization exception.
                runCatching { json.decodeFromString<R>(text) }
                    .getOrElse { throw PairingException.BadResponse }
            }
        }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * Converts a relay URL (ws:// or wss://) to its HTTP equivalent for REST API calls.
 * ws://host:port  → http://host:port
 * wss://host      → https://host
 * http:// and https:// URLs keep their scheme; any other scheme is rejected.
 */
private fun String.toHttpBase(): String {
    // A URI that cannot be parsed throws URISyntaxException, which claimAndPoll catches as a
    // generic Exception.
    val uri = URI(this)
    val httpScheme = when (uri.scheme) {
        "ws"  -> "http"
        "wss" -> "https"
        "http", "https" -> uri.scheme
        else  -> throw PairingException.InvalidRelayUrl
    }
    // Only scheme, host and port are kept, so any user info, path, query or fragment is dropped.
    // For example, a wss URL with port 8443 and path /ws becomes the https URL for the same host
    // and port. An unset port (-1) is left out.
    return URI(
        httpScheme,
        null,
        uri.host,
        uri.port,
        "",
        null,
        null,
    ).toString().removeSuffix("/")
}
