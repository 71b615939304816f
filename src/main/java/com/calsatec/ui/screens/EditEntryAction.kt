/*
 * Holds one history entry and its edit handler as a no-argument action.
 */
package com.calsatec.ui.screens

internal class EditEntryAction(
    private val onEdit: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onEdit(entry)
}
