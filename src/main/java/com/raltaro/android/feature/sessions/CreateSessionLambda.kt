/*
 * Wraps session creation as a plain no-argument callback that blocks overlapping requests and
 * launches createSessionInto in the given scope.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CreateSessionLambda(
    private val scope: CoroutineScope,
    private val creating: MutableState<Boolean>,
    private val createError: MutableState<String?>,
    private val viewModel: SessionsViewModel,
    private val selectedSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A set flag means a request is still running, so repeated invocations do nothing until
        // createSessionInto clears it.
        if (creating.value) return
        creating.value = true
        // Drops the previous error so a stale message does not outlive a new attempt.
        createError.value = null
        scope.launch { viewModel.createSessionInto(selectedSessionId, createError, creating) }
    }
}
