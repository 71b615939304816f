/*
 * Maps a list index to the key of the item at that index.
 */
package com.calsatec.ui.components

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        // An index outside items throws, as List indexing does.
        return key(items[index])
    }
}
