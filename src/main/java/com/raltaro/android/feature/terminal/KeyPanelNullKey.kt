package com.raltaro.android.feature.terminal

// Default content type for lazy items: always none.
private object KeyPanelNullKey : (Any?) -> Any? {
  /**
   * Ignores the item; null gives every item the same content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
