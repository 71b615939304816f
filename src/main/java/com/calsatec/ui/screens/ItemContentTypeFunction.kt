/*
 * Maps an index to its list item, then to that item's content type through the given function.
 */
package com.calsatec.ui.screens

/**
 * 按索引取列表项 contentType 的 lambda
 */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
