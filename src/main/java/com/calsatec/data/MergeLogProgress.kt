/*
 * Adapts a log callback to progress updates by ignoring the percentage.
 */
package com.calsatec.data

internal class MergeLogProgress(
    private val onLog: (String) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) {
        onLog(message)
    }
}
