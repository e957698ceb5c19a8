/*
 * Writes the model's exported command JSON to the chosen document URI. On success it shows a
 * toast; any failure goes into errorMessage instead of being thrown.
 */
package com.raltaro.android.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun exportCommandsTo(
  model: SettingsViewModel,
  context: Context,
  uri: Uri,
  scope: CoroutineScope,
  toast: MutableState<String?>,
  errorMessage: MutableState<String?>,
) {
  runCatching {
    val json = model.exportCommandsJson()
    // If the resolver returns no stream, error() throws inside runCatching, so onFailure handles
    // it the same way as a write exception.
    context.contentResolver.openOutputStream(uri)?.use { os ->
      os.write(json.toByteArray())
    } ?: error("无法写入文件")
    showToast(scope, toast, "已导出")
  }.onFailure { e ->
    errorMessage.value = e.message ?: "导出失败"
  }
}
