/*
 * Turns a per-item key function into a lookup by index over the given list.
 */
package com.calsatec.ui.screens

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
