/*
 * Shows the restore-and-delete label for the current command in the danger color, inside a Row.
 */
package com.raltaro.android.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.raltaro.android.core.ui.CpColors

@Composable
private fun RowScope.RestoreAndDeleteText(colors: CpColors) {
  Text("恢复并删除当前命令", color = colors.danger)
}
