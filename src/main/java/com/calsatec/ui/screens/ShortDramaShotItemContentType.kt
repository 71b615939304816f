/*
 * Adapts a per-item content-type function to index lookups; out-of-range indices throw.
 */
package com.calsatec.ui.screens

class ShortDramaShotItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
