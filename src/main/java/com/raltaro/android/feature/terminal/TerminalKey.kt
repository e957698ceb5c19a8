package com.raltaro.android.feature.terminal

/**
 * Data class: two keys are equal only when all three fields match.
 */
private data class TerminalKey(
    val title: String,
    val key: String,
    val label: String,
)
