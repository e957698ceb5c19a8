package com.raltaro.android.feature.terminal

import kotlinx.coroutines.yield

/**
 * gen is the generation captured by the caller; if the controller has moved on, nothing restarts.
 */
internal suspend fun restartAfterAlternateEntry(gen: Int, controller: TerminalController) {
    // Let other pending coroutines run before deciding whether to restart.
    yield()
    // Restart only for the same generation, without a native epoch, on the
    // alternate buffer, and once the snapshot has been applied.
    if (gen == controller.generation && controller.nativeEpoch == null && controller._isAlternateBuffer.value &&
        controller.snapshotApplied
    ) {
        controller.restartNativeSubscription()
    }
}
