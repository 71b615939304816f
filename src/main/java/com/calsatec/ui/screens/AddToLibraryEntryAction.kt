/*
 * Holds one history entry and its add-to-library handler, so the call can run later with no
 * arguments.
 */
package com.calsatec.ui.screens

internal class AddToLibraryEntryAction(
    private val onAddToLibrary: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onAddToLibrary(entry)
}
