package com.raltaro.android.feature.settings

internal class ItemContentTypeLambda(
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Items have no content type; the lookup only checks the index.
    items[index]
    // Reached only for valid indexes; every item shares content type null.
    return null
  }
}
