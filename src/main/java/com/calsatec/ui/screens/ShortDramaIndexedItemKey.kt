/*
 * Builds a list key from the index and the item at that index.
 */
package com.calsatec.ui.screens

private class ShortDramaIndexedItemKey<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
