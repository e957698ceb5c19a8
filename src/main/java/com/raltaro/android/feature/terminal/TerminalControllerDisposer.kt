package com.raltaro.android.feature.terminal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class TerminalControllerDisposer(
  private val controller: TerminalController,
  private val terminalViewState: MutableState<RaltaRoTerminalView?>,
) : DisposableEffectResult {
  override fun dispose() {
    // A null view skips detaching; stop() runs either way, after any detach.
    terminalViewState.value?.let(controller::detachView)
    controller.stop()
  }
}
