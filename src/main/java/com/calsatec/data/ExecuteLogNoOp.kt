/*
 * Log callback for execution that discards every message it receives.
 */
package com.calsatec.data

internal object ExecuteLogNoOp : (String) -> Unit {
    override fun invoke(message: String) = Unit
}
