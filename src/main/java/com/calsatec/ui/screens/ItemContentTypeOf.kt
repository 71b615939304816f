/*
 * Maps a lazy list index to a content type by looking up that item in items and applying
 * contentType to it.
 */
package com.calsatec.ui.screens

internal class ItemContentTypeOf(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
