/*
 * Builds a key for an index from that index and its item.
 */
package com.calsatec.ui.screens

private class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
