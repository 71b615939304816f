/*
 * Holds one history entry and its rename handler, so the call can run later with no arguments.
 */
package com.calsatec.ui.screens

internal class RenameEntryAction(
    private val onRename: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onRename(entry)
}
