/*
 * Exposes SettingsViewModel.setTheme as a (ThemeMode) -> Unit callback; each call returns before
 * the save finishes.
 */
package com.raltaro.android.feature.settings

import com.raltaro.android.core.data.settings.ThemeMode

internal class SettingsThemeSetter(
    private val viewModel: SettingsViewModel,
) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) = viewModel.setTheme(mode)
}
