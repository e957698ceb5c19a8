package com.raltaro.android.core.ui

import androidx.compose.ui.graphics.Color

/** 语义即"这个色值被用在哪类元素上"。 */
data class CpColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val line: Color,
    val lineSoft: Color,

    val fg: Color,
    val fg2: Color,
    val fg3: Color,

    val accent: Color,
    val accentInk: Color,
    val accentSoft: Color,
    val accentText: Color,

    val warn: Color,

    val danger: Color,
    val dangerLine: Color,

    val termCmd: Color,

    val dock: Color,
    val scrim: Color,
    val segOn: Color,
)
