/*
 * Reads every byte from a document URI and passes them to the model's command import. On success
 * it shows a toast; any failure goes into errorMessage.
 */
package com.raltaro.android.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun importCommandsFrom(
  model: SettingsViewModel,
  context: Context,
  uri: Uri,
  scope: CoroutineScope,
  toast: MutableState<String?>,
  errorMessage: MutableState<String?>,
) {
  runCatching {
    // The use block closes the stream before the import runs, and a null stream becomes an error.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
      ?: error("无法读取文件")
    model.importCommands(bytes)
    // This toast runs only if importCommands returned without throwing.
    showToast(scope, toast, "已导入")
  }.onFailure { e ->
    errorMessage.value = e.message ?: "导入失败"
  }
}
