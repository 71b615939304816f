/*
 * Maps a list index to the key of the item at that index.
 */
package com.calsatec.ui.screens

private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
