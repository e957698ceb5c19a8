package com.raltaro.android.feature.terminal

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

private suspend fun TerminalController.submitInput(
    previous: Job?,
    bytes: ByteArray,
    lease: String,
) {
    // Waits for the previous submission so inputs reach the terminal in order.
    previous?.join()
    try {
        // Empty input still sends enter.
        if (bytes.isNotEmpty()) relay.sendTerminalInput(session.sessionId, lease, bytes)
        relay.sendTerminalKey(session.sessionId, lease, "enter")
    } catch (t: CancellationException) {
        throw t
    } catch (e: Exception) {
        // Not retried: the input may already have been delivered.
        _lastError.value = "输入结果未知，未自动重试：${e.message.orEmpty()}"
        handleLeaseFailure(e)
    }
}
