/*
 * Holds one history entry and its delete handler, so the call can run later with no arguments.
 */
package com.calsatec.ui.screens

internal class DeleteEntryAction(
    private val onDelete: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onDelete(entry)
}
