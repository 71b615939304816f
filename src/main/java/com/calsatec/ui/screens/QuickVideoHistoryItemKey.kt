/*
 * Turns a per-entry key function into a lookup by index over the given entry list.
 */
package com.calsatec.ui.screens

internal class QuickVideoHistoryItemKey(
    private val key: (QuickVideoHistoryEntry) -> Any,
    private val items: List<QuickVideoHistoryEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
