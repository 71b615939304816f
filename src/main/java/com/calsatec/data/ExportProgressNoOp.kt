/*
 * Export progress callback that discards every progress value and message.
 */
package com.calsatec.data

internal object ExportProgressNoOp : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) = Unit
}
