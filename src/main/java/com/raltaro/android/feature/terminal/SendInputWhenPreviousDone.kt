package com.raltaro.android.feature.terminal

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

internal suspend fun sendInputWhenPreviousDone(previous: Job?, controller: TerminalController, lease: String, data: ByteArray) {
    // Waiting for the previous send keeps input chunks in submission order.
    previous?.join()
    try {
        controller.relay.sendTerminalInput(controller.session.sessionId, lease, data)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Input is not retried automatically; report the unknown result and
        // let the lease handling classify the failure.
        controller._lastError.value =
            "输入结果未知，未自动重试：${e.message.orEmpty()}"
        controller.handleLeaseFailure(e)
    }
}
