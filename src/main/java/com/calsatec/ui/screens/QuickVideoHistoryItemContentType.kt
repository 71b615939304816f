/*
 * Turns a per-entry content-type function into a lookup by list index; an index outside the list
 * throws.
 */
package com.calsatec.ui.screens

internal class QuickVideoHistoryItemContentType(
    private val contentType: (QuickVideoHistoryEntry) -> Any?,
    private val items: List<QuickVideoHistoryEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
