/*
 * Stores each emitted scroll experiment setting on the controller, overwriting the previous one so
 * only the latest remains.
 */
package com.raltaro.android.feature.terminal

import com.raltaro.android.core.data.settings.ScrollExperiment
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollExperimentCollector(private val controller: TerminalController) :
    FlowCollector<ScrollExperiment> {
    override suspend fun emit(value: ScrollExperiment) {
        controller.scrollExperiment = value
    }
}
