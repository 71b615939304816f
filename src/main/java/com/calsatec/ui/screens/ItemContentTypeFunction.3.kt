/*
 * Maps an index to the content type computed from the item at that index.
 */
package com.calsatec.ui.screens

private class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
