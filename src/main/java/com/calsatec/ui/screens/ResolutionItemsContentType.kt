/*
 * Maps a list index to the content type of that resolution item.
 */
package com.calsatec.ui.screens

class ResolutionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
