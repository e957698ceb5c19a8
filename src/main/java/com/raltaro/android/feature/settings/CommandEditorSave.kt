/*
 * Trims the editor inputs, checks them against length and line-break limits, and writes any
 * problem into the matching error state. Only when both fields pass does it launch the suspending
 * save with the trimmed values and the current behavior.
 */
package com.raltaro.android.feature.settings

import androidx.compose.runtime.MutableState
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the editor's name and command fields and, when both are valid, saves the command
// in the given scope; a failed save is reported on the command field.
fun save(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    commandState: MutableState<String>,
    nameErrorState: MutableState<String?>,
    commandErrorState: MutableState<String?>,
    onSave: suspend (String, String, QuickCommandBehavior) -> Unit,
    behaviorState: MutableState<QuickCommandBehavior>,
    onSaved: () -> Unit,
) {
    val trimmedName = nameState.value.trim()
    val trimmedCommand = commandState.value.trim()
    // Both errors are cleared before any check so that messages from an earlier attempt do not
    // linger. Both fields are checked before returning, so every problem shows at once.
    nameErrorState.value = null
    commandErrorState.value = null
    // The empty check runs first, so a blank name is reported as missing rather than too long. A
    // 25-character trimmed name fails; a 24-character one passes.
    if (trimmedName.isEmpty()) {
        nameErrorState.value = "请输入名称"
    } else if (trimmedName.length > 24) {
        nameErrorState.value = "名称不能超过 24 个字符"
    }
    if (trimmedCommand.isEmpty()) {
        commandErrorState.value = "请输入命令"
    } else if (trimmedCommand.length > 240) {
        commandErrorState.value = "命令不能超过 240 个字符"
    } else if (trimmedCommand.contains('\n') || trimmedCommand.contains('\r')) {
        // This is reached only for a non-empty command of at most 240 characters. trim removes
        // outer line breaks, but interior ones remain and are rejected here.
        commandErrorState.value = "命令不能包含换行"
    }
    if (nameErrorState.value != null || commandErrorState.value != null) return
    scope.launch {
        // The behavior is read inside the coroutine, when it runs, rather than when save was
        // called.
        runCatching { onSave(trimmedName, trimmedCommand, behaviorState.value) }
            .onSuccess { onSaved() }
            .onFailure { commandErrorState.value = it.message ?: "保存失败" }
    }
}
