/*
 * Turns a content-type function that takes an item into one that takes an index, by reading the
 * attachment at that position.
 */
package com.calsatec.ui.screens

private class AttachmentsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<UiChatAttachment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
