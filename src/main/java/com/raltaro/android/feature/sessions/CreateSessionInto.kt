/*
 * Runs one create-session request and writes the outcome into caller-owned state: the new session
 * id on success, the error message otherwise.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.runtime.MutableState

internal suspend fun SessionsViewModel.createSessionInto(
    selectedSessionId: MutableState<String?>,
    createError: MutableState<String?>,
    creating: MutableState<Boolean>,
) {
    createSession()
        .onSuccess { session -> selectedSessionId.value = session.sessionId }
        .onFailure { error -> createError.value = error.message ?: "新建会话失败" }
    // Cleared after either outcome, so the caller's in-flight guard reopens even when creation
    // fails.
    creating.value = false
}
