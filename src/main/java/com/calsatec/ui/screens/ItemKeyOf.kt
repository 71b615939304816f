/*
 * Maps a lazy list index to the key that the key function computes for the item at that index.
 */
package com.calsatec.ui.screens

internal class ItemKeyOf(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
