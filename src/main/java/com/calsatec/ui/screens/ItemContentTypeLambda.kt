/*
 * Returns contentType of items[index]. An out-of-range index throws IndexOutOfBoundsException.
 */
package com.calsatec.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
