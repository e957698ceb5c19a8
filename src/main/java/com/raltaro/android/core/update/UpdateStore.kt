/*
 * Keeps update data in a Preferences DataStore under three keys: the JSON-encoded manifest, the
 * time it was saved, and a dismissed build. Reads take the current snapshot with first(), and
 * writes go through edit.
 */
package com.raltaro.android.core.update

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** Persists the cached update manifest, the last-check time, and dismissed builds. */
class UpdateStore(private val dataStore: DataStore<Preferences>) {
    private val manifestKey = stringPreferencesKey("update.manifest")
    private val checkedAtKey = longPreferencesKey("update.checkedAt")
    private val dismissedBuildKey = intPreferencesKey("update.dismissedBuild")

    suspend fun cachedManifest(): UpdateManifest? {
        // Returns null both when nothing was saved and when the stored JSON no longer decodes, so
        // callers see the same result.
        val raw = dataStore.data.first()[manifestKey] ?: return null
        return runCatching { updateJson.decodeFromString(UpdateManifest.serializer(), raw) }.getOrNull()
    }

    suspend fun saveManifest(manifest: UpdateManifest) {
        // Manifest and timestamp are written in one edit, so the check time matches the cached
        // manifest.
        dataStore.edit {
            it[manifestKey] = updateJson.encodeToString(UpdateManifest.serializer(), manifest)
            it[checkedAtKey] = System.currentTimeMillis()
        }
    }

    /**
     * 0L until saveManifest has run once.
     */
    suspend fun lastCheckedAt(): Long = dataStore.data.first()[checkedAtKey] ?: 0L

    /**
     * Stored as an Int and widened on read; 0 when nothing was dismissed.
     */
    suspend fun dismissedBuild(): Long = (dataStore.data.first()[dismissedBuildKey] ?: 0).toLong()

    suspend fun dismiss(build: Long) {
        dataStore.edit { it[dismissedBuildKey] = build.toInt() }
    }
}
