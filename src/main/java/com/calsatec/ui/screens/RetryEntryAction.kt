/*
 * Holds one history entry and its retry handler, so the call can run later with no arguments.
 */
package com.calsatec.ui.screens

internal class RetryEntryAction(
    private val onRetry: (QuickVideoHistoryEntry) -> Unit,
    private val entry: QuickVideoHistoryEntry
) : () -> Unit {
    override fun invoke() = onRetry(entry)
}
