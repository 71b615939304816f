/*
 * Turns progress updates into log lines, forwarding only the message and dropping the number.
 */
package com.calsatec.data

internal class MergeResultLogProgress(
    private val onLog: (String) -> Unit
) : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) {
        onLog(message)
    }
}
