/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.calsatec.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items makes List.get throw IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
