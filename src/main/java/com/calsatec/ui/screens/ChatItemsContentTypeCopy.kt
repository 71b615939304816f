/*
 * Turns a content-type function that takes an item into one that takes an index, by reading the
 * chat item at that position in the list.
 */
package com.calsatec.ui.screens

private class ChatItemsContentTypeCopy(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatVisualItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
