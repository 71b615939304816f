/*
 * Holds one history entry and its add-to-drama handler, so the call can run later with no
 * arguments.
 */
package com.calsatec.ui.screens

internal class AddToDramaEntryAction(
    private val onAddToDrama: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onAddToDrama(entry)
}
