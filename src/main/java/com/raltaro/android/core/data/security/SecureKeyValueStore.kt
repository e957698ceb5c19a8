package com.raltaro.android.core.data.security

/**
 * String key/value storage for secrets (device tokens, E2EE keys, the identity seed).
 */
interface SecureKeyValueStore {
    /** The stored value, or null when [key] is absent. */
    fun getString(key: String): String?

    fun putString(key: String, value: String)

    fun remove(key: String)
}
