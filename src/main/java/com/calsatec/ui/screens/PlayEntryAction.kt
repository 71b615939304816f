/*
 * Holds one history entry and its play handler as a no-argument action.
 */
package com.calsatec.ui.screens

internal class PlayEntryAction(
    private val onPlay: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onPlay(entry)
}
