package com.raltaro.android.feature.terminal

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * First renewal runs 20 s after start, then every 20 s; stops silently once the generation
 * changes.
 */
private suspend fun CoroutineScope.renewLease(controller: TerminalController, gen: Int, lease: String) {
    if (!isActive) return
    delay(20_000L)
    while (true) {
        if (!isActive || gen != controller.generation) return
        try {
            val renewed = controller.relay.renewControl(controller.session.sessionId, lease)
            controller.leaseExpiresAtMs = renewed.expiresAtMs
            // Only clears an error carrying the renewal prefix, so unrelated errors stay visible.
            if (controller._lastError.value?.startsWith("控制权续期失败") == true) {
                controller._lastError.value = null
            }
        } catch (t: CancellationException) {
            // Rethrown so cancellation ends the loop instead of triggering recovery.
            throw t
        } catch (e: Exception) {
            // Any other failure leaves the loop and falls through to recovery; the early returns
            // skip it.
            break
        }
        if (!isActive) return
        delay(20_000L)
    }
    // Renewal failed: try to regain control for this generation
    controller.recoverControl(gen)
}
