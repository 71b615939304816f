/*
 * Gives the content type of the item at an index by calling the supplied function.
 */
package com.calsatec.ui.screens

private class ShortDramaItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
