package com.raltaro.android.core.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * User settings kept in the app's preferences DataStore.
 */
@Singleton
class SettingsRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val themeKey = stringPreferencesKey("settings.theme")
    private val scrollExperimentKey = stringPreferencesKey("settings.scrollExperiment")

    /**
     * The stored theme; DARK (the view models' default) until one is chosen, or when the stored
     * name is unknown.
     */
    val theme: StateFlow<ThemeMode> = dataStore.data
        .map { prefs -> prefs[themeKey]?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } } ?: ThemeMode.DARK }
        .stateIn(scope, SharingStarted.Eagerly, ThemeMode.DARK)

    suspend fun setTheme(mode: ThemeMode) {
        dataStore.edit { it[themeKey] = mode.name }
    }

    /**
     * The terminal's alternate-buffer scrolling; REMOTE_SCROLL until another is stored, or when the
     * stored name is unknown.
     */
    val scrollExperiment: Flow<ScrollExperiment> = dataStore.data
        .map { prefs -> prefs[scrollExperimentKey]?.let { name -> ScrollExperiment.entries.firstOrNull { it.name == name } } ?: ScrollExperiment.REMOTE_SCROLL }
}
