package com.raltaro.android.feature.terminal

import kotlinx.coroutines.delay

/**
 * If the caller is cancelled during the delay, the restart is skipped.
 */
internal suspend fun restartAfterEmulatorReady(gen: Int, controller: TerminalController) {
    // Wait briefly, then restart if no newer generation has started meanwhile.
    delay(150)
    if (gen == controller.generation) controller.restartNativeSubscription()
}
