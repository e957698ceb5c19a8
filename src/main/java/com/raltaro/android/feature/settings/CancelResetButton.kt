/*
 * Draws a cancel text button in the fg2 color; tapping it sets confirmReset to false, so any UI
 * that reads that flag stops asking for reset confirmation.
 */
package com.raltaro.android.feature.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.raltaro.android.core.ui.CpColors

@Composable
private fun CancelResetButton(confirmReset: MutableState<Boolean>, colors: CpColors) {
  TextButton(onClick = { confirmReset.value = false }) {
    Text("取消", color = colors.fg2)
  }
}
