/*
 * Maps a per-item content type function onto list indices via items[index].
 */
package com.calsatec.ui.components

class CategoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
