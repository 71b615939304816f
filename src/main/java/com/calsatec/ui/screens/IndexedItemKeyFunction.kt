/*
 * Turns a key function of index and item into a function of the index alone.
 */
package com.calsatec.ui.screens

private class IndexedItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
