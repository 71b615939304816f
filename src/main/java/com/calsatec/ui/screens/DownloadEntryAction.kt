/*
 * Holds one history entry and its download handler, so the call can run later with no arguments.
 */
package com.calsatec.ui.screens

internal class DownloadEntryAction(
    private val onDownload: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onDownload(entry)
}
