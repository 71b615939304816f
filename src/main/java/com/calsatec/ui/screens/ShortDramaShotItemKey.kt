/*
 * Adapts a per-item key function to index lookups over the given list.
 */
package com.calsatec.ui.screens

class ShortDramaShotItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
