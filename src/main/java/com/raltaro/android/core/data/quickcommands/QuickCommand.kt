/*
 * Serializable command entry with an id, title and command text; a missing behavior decodes as
 * EXECUTE.
 */
package com.raltaro.android.core.data.quickcommands

import kotlinx.serialization.Serializable

@Serializable
data class QuickCommand(
    val id: String,
    val title: String,
    val command: String,
    val behavior: QuickCommandBehavior = QuickCommandBehavior.EXECUTE,
)
