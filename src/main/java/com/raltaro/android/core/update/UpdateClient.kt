package com.raltaro.android.core.update

import com.raltaro.android.core.data.diag.DiagLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Update client. Fetches the signed JSON manifest
 * `<manifestBase>/android/<channel>.json` and its sibling detached `.sig`.
 * A manifest without a valid signature is rejected and never acted on.
 */
class UpdateClient(
    private val httpClient: OkHttpClient,
    private val manifestBase: String = "https://dl.updates.example",
    // Base64 public key the manifest signature is checked against.
    private val publicKey: String = "LaaLp5Uh9ZruAokA+kAEtiX/TZ9cwz+Ulb5RIGuUhXw=",
) {
    /** Fetch + verify the channel manifest. Null on any failure or a rejected signature. */
    suspend fun fetch(channel: String): UpdateManifest? = withContext(Dispatchers.IO) {
        // trimEnd keeps a trailing slash on the base from doubling the separator.
        val url = "${manifestBase.trimEnd('/')}/android/$channel.json"
        val bodyBytes = get(url) ?: return@withContext null
        val sigBytes = get("$url.sig")
        // A missing signature file means no update, so an unsigned manifest is never parsed.
        if (sigBytes == null) return@withContext null
        val sig = sigBytes.toString(Charsets.UTF_8)
        // Verification covers the exact fetched bytes before any decoding, so only a manifest
        // whose signature checks out is parsed.
        if (!UpdateSignature.verify(bodyBytes, sig, publicKey)) {
            DiagLog.event("update.signature_rejected", mapOf("channel" to channel))
            return@withContext null
        }
        runCatching {
            updateJson.decodeFromString(UpdateManifest.serializer(), bodyBytes.toString(Charsets.UTF_8))
        }.onFailure { DiagLog.event("update.parse_failed", mapOf("channel" to channel)) }.getOrNull()
    }

    /**
     * Any network or I/O exception, and any non-2xx status, becomes null.
     */
    private fun get(url: String): ByteArray? = runCatching {
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null else response.body?.bytes()
        }
    }.getOrNull()
}
