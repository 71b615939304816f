/*
 * Maps a list index to the content type of that item.
 */
package com.calsatec.ui.screens

private class MotionApiConfigItemContentType(val contentTypeOf: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = contentTypeOf(items[index])
}
