/*
 * Keeps the stored push token registered with the relay of every paired host. A token given to
 * onUmengToken is saved, the per-host throttle is cleared and a sync runs in the background; a
 * sync also runs whenever pairing becomes Paired, or on syncIfPaired. Each sync posts the saved
 * token, under one mutex, to each host that has an access token and a relay URL, skipping hosts
 * tried within five seconds.
 */
package com.raltaro.android.core.data.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.raltaro.android.core.data.pairing.PairingRepository
import com.raltaro.android.core.data.pairing.PairingState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

@Singleton
class PushRegistrar @Inject constructor(
    httpClient: OkHttpClient,
    private val pairing: PairingRepository,
    private val json: Json,
    @param:ApplicationContext context: Context,
) {
    /**
     * The token and production flag persist here, so a sync can run without a fresh token
     * callback.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("raltaro-push", Context.MODE_PRIVATE)
    private val client = httpClient.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * SupervisorJob keeps one failed child from cancelling the pairing collector or later syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * Host id to the last attempt time in epoch milliseconds; it is read and written only while
     * holding the mutex.
     */
    private val lastSyncByHost = mutableMapOf<String, Long>()

    init {
        scope.launch {
            // Each Paired emission starts a sync, including repeated ones; the per-host throttle
            // limits the requests.
            pairing.state.collect { state -> if (state is PairingState.Paired) sync() }
        }
    }

    fun onUmengToken(token: String, production: Boolean) {
        if (token.isBlank()) return
        preferences.edit().putString(KEY_TOKEN, token).putBoolean(KEY_PRODUCTION, production).apply()
        // A new token must reach every host at once, so the per-host throttle is reset, under the
        // lock that guards the map.
        scope.launch { mutex.withLock { lastSyncByHost.clear() }; sync() }
    }

    fun syncIfPaired() {
        scope.launch { sync() }
    }

    internal suspend fun sync() {
        // A missing or whitespace-only token becomes empty and ends the sync.
        val token = preferences.getString(KEY_TOKEN, null)?.trim().orEmpty()
        if (token.isEmpty()) return
        val hosts = pairing.hosts
        if (hosts.isEmpty()) return
        mutex.withLock {
            // Drops timestamps of hosts no longer paired so the map does not keep removed hosts.
            lastSyncByHost.keys.retainAll(hosts.map { it.id }.toSet())
            hosts.forEach { host ->
                val accessToken = pairing.tokenFor(host.id) ?: return@forEach
                // Hosts lacking an access token or relay URL are skipped and keep their old
                // timestamp.
                val baseUrl = host.registration.relayHttpBaseUrl() ?: return@forEach
                val now = System.currentTimeMillis()
                // An unseen host reads as 0 and passes; with the last attempt at 10_000 and now
                // 13_000, 3_000 < 5_000 skips it.
                if (now - (lastSyncByHost[host.id] ?: 0L) < MIN_SYNC_INTERVAL_MS) return@forEach
                lastSyncByHost[host.id] = now
                val body = PushRegistrationRequest(
                    platform = "android", provider = "umeng",
                    token = token, production = preferences.getBoolean(KEY_PRODUCTION, false),
                )
                val request = Request.Builder()
                    .url("$baseUrl/v1/devices/self/push")
                    .header("Authorization", "Bearer $accessToken")
                    .post(json.encodeToString(PushRegistrationRequest.serializer(), body)
                        .toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                // Resetting the timestamp to 0 lets the next sync retry this host immediately.
                runCatching { client.newCall(request).execute().use { if (!it.isSuccessful) {
                    // Only the first eight characters of the host id are logged.
                    Log.w(TAG, "push registration rejected: host=${host.id.take(8)} code=${it.code}")
                    lastSyncByHost[host.id] = 0L
                } } }
                    .onFailure {
                        Log.w(TAG, "push registration failed: host=${host.id.take(8)} ${it.message}")
                        lastSyncByHost[host.id] = 0L
                    }
            }
        }
    }

    private companion object {
        const val TAG = "PushRegistrar"
        const val KEY_TOKEN = "umengDeviceToken"
        const val KEY_PRODUCTION = "umengProduction"
        /**
         * Minimum gap between attempts to one host; onUmengToken bypasses it by clearing the map.
         */
        const val MIN_SYNC_INTERVAL_MS = 5_000L
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
