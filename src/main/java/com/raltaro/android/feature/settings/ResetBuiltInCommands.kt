/*
 * Restores the model's built-in commands and then shows a toast to confirm it.
 */
package com.raltaro.android.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun resetBuiltInCommands(
  model: SettingsViewModel,
  scope: CoroutineScope,
  toast: MutableState<String?>,
) {
  model.resetCommands()
  // This toast runs only after resetCommands has returned normally.
  showToast(scope, toast, "已恢复内置命令")
}
