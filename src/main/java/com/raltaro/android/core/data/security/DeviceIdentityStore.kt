package com.raltaro.android.core.data.security

import com.raltaro.android.core.crypto.DeviceIdentity
import java.util.Base64

/**
 * Keeps this device's one [DeviceIdentity] across starts: its 32-byte seed is stored (Base64) in
 * the secure store, and the identity is rebuilt from it.
 */
class DeviceIdentityStore(private val secureStore: SecureKeyValueStore) {
    /** The stored identity; a missing or malformed seed is replaced by a new identity. */
    @Synchronized
    fun loadOrCreate(): DeviceIdentity {
        val stored = secureStore.getString(KEY_SEED)
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.let { DeviceIdentity.fromSeed(it) }
        if (stored != null) return stored
        val created = DeviceIdentity.generate()
        secureStore.putString(KEY_SEED, Base64.getEncoder().encodeToString(created.privateKeySeed))
        return created
    }

    companion object {
        const val KEY_SEED = "device.identity.seed"
    }
}
