package com.raltaro.android.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raltaro.android.core.data.quickcommands.QuickCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Top-level helpers for the quick command manager screen: state readers and writers,
// a toast that clears itself after a delay, and the import and export result handlers.
private fun readQuickCommand(state: MutableState<QuickCommand>): QuickCommand = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun setToastMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Sets the message at once, then clears it after 2200 ms in the given scope. The clear sets null
 * whatever message is showing by then.
 */
internal fun showToast(scope: CoroutineScope, toast: MutableState<String?>, message: String) {
    setToastMessage(toast, message)
    scope.launch {
        delay(2200)
        setToastMessage(toast, null)
    }
}

private fun onImportResult(
    scope: CoroutineScope,
    context: Context,
    viewModel: SettingsViewModel,
    errorMessage: MutableState<String?>,
    toast: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri returns before any coroutine starts, so neither errorMessage nor toast changes.
    if (uri == null) return
    // The import runs in the scope, so this result callback returns without waiting for it.
    scope.launch {
        importCommandsFrom(viewModel, context, uri, scope, toast, errorMessage)
    }
}

private fun onExportResult(
    scope: CoroutineScope,
    viewModel: SettingsViewModel,
    context: Context,
    errorMessage: MutableState<String?>,
    toast: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri skips the export entirely, with no toast shown.
    if (uri == null) return
    scope.launch {
        exportCommandsTo(viewModel, context, uri, scope, toast, errorMessage)
    }
}
