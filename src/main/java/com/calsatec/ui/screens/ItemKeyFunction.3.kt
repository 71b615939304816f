/*
 * Maps an index to the key computed from the item at that index.
 */
package com.calsatec.ui.screens

private class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
