/*
 * Turns a key function that takes an item into one that takes an index, over a list of
 * attachments.
 */
package com.calsatec.ui.screens

private class AttachmentsKey(
    private val key: (Any?) -> Any?,
    private val items: List<UiChatAttachment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
