/*
 * Builds a string key from the project id and shot id; for example, project p1 and shot s2 give
 * quick_history_p1_s2.
 */
package com.calsatec.ui.screens

internal object QuickVideoHistoryKey : (QuickVideoHistoryEntry) -> Any {
    override fun invoke(entry: QuickVideoHistoryEntry): Any = "quick_history_${entry.projectId}_${entry.shot.id}"
}
