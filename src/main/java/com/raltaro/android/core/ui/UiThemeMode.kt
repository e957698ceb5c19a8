/*
 * Chooses how RaltaRoTheme picks its palette: follow the device, or force light or dark.
 */
package com.raltaro.android.core.ui

enum class UiThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
