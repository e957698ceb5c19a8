package com.raltaro.android.core.data.pairing

import com.raltaro.android.core.data.security.SecureKeyValueStore
import com.raltaro.android.core.protocol.DeviceRegistration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the paired-Mac catalog in the secure store, alongside per-host entries keyed by host
 * id for the device token and the E2EE root key. The secret values live under their own keys,
 * never in the catalog JSON.
 *
 * [migrateLegacyIfNeeded] lifts a single-host install (the old layout: one
 * `device.registration` JSON + one `device.token` + one `e2ee.root`) into the catalog, then clears
 * the legacy keys so the migration never re-runs.
 */
class PairedHostStore(
    private val secureStore: SecureKeyValueStore,
    private val json: Json,
) {
    /** The stored catalog, or an empty one when nothing has been paired yet. */
    fun loadCatalog(): PairedHostCatalog {
        // No stored list means never paired, or the last host was removed, since saveCatalog
        // deletes this key.
        val raw = secureStore.getString(KEY_HOSTS) ?: return PairedHostCatalog()
        // Unparseable JSON yields an empty list instead of throwing. of then normalises the
        // selection to null.
        val hosts = runCatching { json.decodeFromString(HOST_LIST_SERIALIZER, raw) }.getOrNull().orEmpty()
        val selected = secureStore.getString(KEY_SELECTED)
        return PairedHostCatalog.of(hosts = hosts, selectedHostId = selected)
    }

    /**
     * Persist the catalog. An empty catalog removes both keys (back to the un-paired state).
     * Returns false when a write failed.
     */
    fun saveCatalog(catalog: PairedHostCatalog): Boolean {
        // Removing both keys makes loadCatalog take its early empty return.
        if (catalog.hosts.isEmpty()) {
            secureStore.remove(KEY_HOSTS)
            secureStore.remove(KEY_SELECTED)
            return true
        }
        // Write failures are not thrown: saveCatalog returns false. If the host list write
        // throws, the selection is not written.
        return runCatching {
            secureStore.putString(KEY_HOSTS, json.encodeToString(HOST_LIST_SERIALIZER, catalog.hosts))
            if (catalog.selectedHostId != null) {
                secureStore.putString(KEY_SELECTED, catalog.selectedHostId)
            } else {
                secureStore.remove(KEY_SELECTED)
            }
        }.isSuccess
    }

    // ---- per-host secrets ----

    /** The device token for [hostId], or null if not stored (or empty). */
    fun token(hostId: String): String? =
        secureStore.getString(tokenKey(hostId))?.takeIf { it.isNotEmpty() }

    /** Store [token] for [hostId]; returns true only when the write round-trips. */
    fun storeToken(hostId: String, token: String): Boolean {
        if (hostId.isEmpty() || token.isEmpty()) return false
        // On failure this returns false from storeToken itself.
        runCatching { secureStore.putString(tokenKey(hostId), token) }.onFailure { return false }
        // The read-back goes through token(), which maps empty to null, so only an exact stored
        // match passes.
        return token(hostId) == token
    }

    /** Forget [hostId]'s device token. */
    fun removeToken(hostId: String) {
        secureStore.remove(tokenKey(hostId))
    }

    /** The per-host E2EE root key for [hostId], or null if not stored (or empty). */
    fun e2eeKey(hostId: String): String? =
        secureStore.getString(e2eeKeyName(hostId))?.takeIf { it.isNotEmpty() }

    /** Store [key] as [hostId]'s E2EE root; returns true when the write succeeds. */
    fun storeE2eeKey(hostId: String, key: String): Boolean {
        if (hostId.isEmpty() || key.isEmpty()) return false
        // There is no read-back here, so true means only that putString did not throw.
        runCatching { secureStore.putString(e2eeKeyName(hostId), key) }.onFailure { return false }
        return true
    }

    /** Forget [hostId]'s E2EE root key. */
    fun removeE2eeKey(hostId: String) {
        secureStore.remove(e2eeKeyName(hostId))
    }

    // ---- legacy migration (single host) ----

    /**
     * Lift a legacy single-host registration into the catalog, then clear the legacy keys. On a
     * fresh install (no readable legacy registration) only orphaned legacy secrets are dropped. A
     * legacy record without a usable token (or whose token fails its persist round-trip), or whose
     * E2EE key or catalog cannot be written, leaves the legacy keys intact and the catalog unchanged.
     */
    fun migrateLegacyIfNeeded(now: Long = System.currentTimeMillis()): PairedHostCatalog {
        val catalog = loadCatalog()
        val legacyRaw = secureStore.getString(KEY_LEGACY_REGISTRATION)
        val legacy = legacyRaw?.let {
            runCatching { json.decodeFromString(DeviceRegistration.serializer(), it) }.getOrNull()
        }
        // An unreadable legacy registration also counts as nothing to migrate. Its secrets are
        // removed, but the registration key is kept.
        if (legacy == null) {
            // Nothing to migrate: drop any orphaned legacy secrets.
            secureStore.remove(KEY_LEGACY_TOKEN)
            secureStore.remove(KEY_LEGACY_E2EE)
            return catalog
        }

        val hostId = legacy.hostId
        // An existing per-host token wins. The legacy token is copied only when none exists, and
        // takeIf turns a failed copy into null.
        val token = token(hostId)
            ?: secureStore.getString(KEY_LEGACY_TOKEN)?.takeIf { it.isNotEmpty() && storeToken(hostId, it) }

        // Returning before any removal keeps the legacy keys, so a later call retries.
        if (token.isNullOrEmpty()) {
            return catalog
        }

        var migrated = catalog
        // If the host is already in the catalog, its entry and E2EE slot are left as they are, and
        // only the legacy keys are cleared.
        if (!migrated.contains(hostId)) {
            // Carry the legacy host's E2EE root key across into its per-host slot. A failed copy
            // returns before any removal, so a later call retries.
            secureStore.getString(KEY_LEGACY_E2EE)?.let { if (it.isNotEmpty() && !storeE2eeKey(hostId, it)) return catalog }
            migrated = migrated.upsert(
                PairedHost(
                    registration = legacy,
                    name = PairedHost.fallbackName(hostId),
                    pairedAtMs = now,
                ),
            )
            // The catalog is saved before the legacy keys are cleared. If the run stops in
            // between, the next run takes the contains path; if the save fails, it migrates again.
            if (!saveCatalog(migrated)) return catalog
        }
        // The host is in the catalog now; the legacy keys are no longer needed.
        secureStore.remove(KEY_LEGACY_REGISTRATION)
        secureStore.remove(KEY_LEGACY_TOKEN)
        secureStore.remove(KEY_LEGACY_E2EE)
        return migrated
    }

    /**
     * For example, host id "h1" maps to "device.token.h1". The trailing dot keeps per-host keys
     * distinct from the legacy "device.token".
     */
    private fun tokenKey(hostId: String) = "$TOKEN_PREFIX$hostId"
    private fun e2eeKeyName(hostId: String) = "$E2EE_PREFIX$hostId"

    companion object {
        const val KEY_HOSTS = "paired.hosts"
        const val KEY_SELECTED = "paired.selected"
        const val TOKEN_PREFIX = "device.token."
        const val E2EE_PREFIX = "e2ee.root."

        // Legacy single-host keys — migrated then cleared.
        const val KEY_LEGACY_REGISTRATION = "device.registration"
        const val KEY_LEGACY_TOKEN = "device.token"
        const val KEY_LEGACY_E2EE = "e2ee.root"

        // Serializer for the stored host list.
        private val HOST_LIST_SERIALIZER: KSerializer<List<PairedHost>> = ListSerializer(PairedHost.serializer())
    }
}
