/*
 * Turns a key function over index and item into a lookup by index alone.
 */
package com.raltaro.android.feature.settings

internal class ItemKeyLambda(
  private val key: (Int, Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
