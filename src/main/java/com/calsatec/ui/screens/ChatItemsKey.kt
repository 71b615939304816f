/*
 * Turns a key function that takes an item into one that takes an index, by reading the chat item
 * at that position.
 */
package com.calsatec.ui.screens

internal class ChatItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<ChatVisualItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
