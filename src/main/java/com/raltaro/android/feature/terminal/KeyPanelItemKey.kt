package com.raltaro.android.feature.terminal

import com.raltaro.android.core.data.quickcommands.QuickCommand

private class KeyPanelItemKey(
  private val key: (Any?) -> Any,
  private val items: List<QuickCommand>,
) : (Int) -> Any {
  /**
   * Maps a lazy-list index to its item's key; index must be inside items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
