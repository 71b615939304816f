/*
 * Maps a list index to that item's key; an index outside the list throws.
 */
package com.calsatec.ui.screens

internal class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
