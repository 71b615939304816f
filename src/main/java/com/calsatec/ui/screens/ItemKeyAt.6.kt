/*
 * Maps a list index to the key computed for that item.
 */
package com.calsatec.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int) = key(items[i])
}
