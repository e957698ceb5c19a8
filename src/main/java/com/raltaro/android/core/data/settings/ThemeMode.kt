package com.raltaro.android.core.data.settings

/** The app theme the user picks in Settings; stored by name. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
