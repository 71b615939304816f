/*
 * Produces a lazy list item's key by passing its index and the item at that index to the key
 * function.
 */
package com.calsatec.ui.screens

internal class UniversalReferenceStripItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
