/*
 * Maps a list index to its item's content type through the given function.
 */
package com.calsatec.ui.screens

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) =
        contentType.invoke(items.get(index))
}
