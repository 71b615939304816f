/*
 * Adapts a per-item contentType function into an index-based lookup over items.
 */
package com.calsatec.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int) = contentType(items[i])
}
