package com.raltaro.android.feature.settings

import com.raltaro.android.core.data.settings.ThemeMode

/**
 * Function object that forwards a chosen theme to SettingsViewModel.setTheme.
 */
internal class SettingsThemeSetter(
    private val receiver: SettingsViewModel,
) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) = receiver.setTheme(mode)
}
