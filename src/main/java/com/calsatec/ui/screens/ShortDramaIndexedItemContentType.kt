/*
 * Reports a content type of null for each index of the given list.
 */
package com.calsatec.ui.screens

private class ShortDramaIndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
