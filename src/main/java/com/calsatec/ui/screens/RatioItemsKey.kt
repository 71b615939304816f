/*
 * Maps a list index to the key of that ratio item.
 */
package com.calsatec.ui.screens

class RatioItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
