/*
 * Three serializable quick-command behaviors; SerialName maps each constant to a lowercase wire
 * string, such as execute.
 */
package com.raltaro.android.core.data.quickcommands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuickCommandBehavior {
    @SerialName("execute")
    EXECUTE,

    @SerialName("insert")
    INSERT,

    @SerialName("input")
    INPUT,
}
