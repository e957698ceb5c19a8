/*
 * Runs one subscription coroutine at a time in the given scope, cancelling the previous one first;
 * replace cancels it, awaits a release step, then resubscribes only if still current.
 */
package com.raltaro.android.feature.terminal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TerminalSubscriptionJobs(private val scope: CoroutineScope) {
    private var subscribeJob: Job? = null
    private var restartJob: Job? = null

    val isReplacing: Boolean
        get() = restartJob != null

    fun subscribe(block: suspend () -> Unit) {
        subscribeJob?.cancel()
        subscribeJob = scope.launch { block() }
    }

    fun replace(
        release: suspend () -> Unit,
        isCurrent: () -> Boolean,
        subscribe: suspend () -> Unit
    ) {
        // While a replacement is pending, further calls are dropped rather than queued.
        if (isReplacing) return
        subscribeJob?.cancel()
        // The job is stored before it starts, so its own reset of restartJob is never overwritten.
        scope.launch(start = CoroutineStart.LAZY) {
            release()
            restartJob = null
            // Skips resubscribing if cancel() stopped this job or the caller no longer reports it
            // as current.
            if (isActive && isCurrent()) {
                this@TerminalSubscriptionJobs.subscribe(subscribe)
            }
        }.also { restartJob = it }.start()
    }

    fun cancel() {
        restartJob?.cancel()
        subscribeJob?.cancel()
        restartJob = null
        subscribeJob = null
    }
}
