/*
 * Maps a list index to the key computed from that item.
 */
package com.calsatec.ui.screens

private class MotionApiConfigItemKey(val keyOf: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = keyOf(items[index])
}
