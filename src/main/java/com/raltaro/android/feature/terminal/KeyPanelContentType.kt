package com.raltaro.android.feature.terminal

import com.raltaro.android.core.data.quickcommands.QuickCommand

private class KeyPanelContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<QuickCommand>,
) : (Int) -> Any? {
  /**
   * Maps a lazy-list index to its item's content type, which may be null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
