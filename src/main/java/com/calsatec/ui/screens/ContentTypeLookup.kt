/*
 * Maps a list index to that item's content type through the given contentType function.
 */
package com.calsatec.ui.screens

internal class ContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
