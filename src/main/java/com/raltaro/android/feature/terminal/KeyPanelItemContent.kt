package com.raltaro.android.feature.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.ui.CpColors

private class KeyPanelItemContent(
  private val items: List<QuickCommand>,
  private val colors: CpColors,
  private val enabled: Boolean,
  private val onCommand: (QuickCommand) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val command = items[index]
    // The tap block restarts only when command.id or enabled changes.
    val keyTapModifier = Modifier.pointerInput(command.id, enabled) {
      // Taps are still detected while disabled, but they do nothing.
      detectTapGestures { if (enabled) onCommand(command) }
    }
    Box(
      Modifier
        .height(44.dp)
        .widthIn(min = 80.dp, max = 200.dp)
        .background(colors.surface2, RoundedCornerShape(12.dp))
        .border(width = 1.dp, color = colors.line, shape = RoundedCornerShape(12.dp))
        .then(keyTapModifier)
        .padding(horizontal = 14.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      // One line only; titles longer than the 200dp maximum width end in an ellipsis.
      Text(
        text = command.title,
        color = colors.fg,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
