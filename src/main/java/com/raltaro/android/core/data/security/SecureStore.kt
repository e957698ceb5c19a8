package com.raltaro.android.core.data.security

import android.content.Context

/**
 * [SecureKeyValueStore] on a preferences file in the app's private storage (MODE_PRIVATE, so no
 * other app can read it).
 */
class SecureStore(context: Context) : SecureKeyValueStore {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    // commit() writes before returning, so a value read back right after is on disk too.
    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    private companion object {
        const val FILE_NAME = "raltaro.secure"
    }
}
