package com.raltaro.android.feature.terminal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.raltaro.android.core.data.quickcommands.QuickCommand
import com.raltaro.android.core.data.quickcommands.QuickCommandBehavior

private class TerminalKeyPanelContent(
  private val quickCommands: List<QuickCommand>,
  private val panelEnabled: Boolean,
  private val controller: TerminalController,
  private val keysExpandedState: MutableState<Boolean>,
  private val keyboard: SoftwareKeyboardController?,
  private val composerState: MutableState<String>,
  private val onQuickCommandUsed: (String) -> Unit,
  private val focusRequester: FocusRequester,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    KeyPanel(
      quickCommands = quickCommands,
      enabled = panelEnabled,
      onCommand = { command ->
        if (panelEnabled) {
          when (command.behavior) {
            QuickCommandBehavior.EXECUTE -> {
              controller.submit(command.command)
              keysExpandedState.value = false
              keyboard?.hide()
            }
            QuickCommandBehavior.INSERT -> {
              // Replaces any draft text rather than appending to it.
              composerState.value = command.command
              keysExpandedState.value = false
              // Focus goes to the composer before the keyboard is shown.
              focusRequester.requestFocus()
              keyboard?.show()
            }
            QuickCommandBehavior.INPUT -> {
              // Any draft is cleared before the raw UTF-8 bytes go to the terminal.
              composerState.value = ""
              keysExpandedState.value = false
              keyboard?.hide()
              controller.sendInput(command.command.toByteArray(Charsets.UTF_8))
            }
          }
          // Runs after every behavior, only while the panel is enabled.
          onQuickCommandUsed(command.id)
        }
      },
      onKey = { key ->
        if (key.key == "enter" && composerState.value.isNotBlank()) {
          submitComposer(controller, keyboard, composerState, keysExpandedState)
        } else {
          controller.sendKey(key.key)
        }
      },
    )
  }
}
