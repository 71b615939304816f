/*
 * Log sink that accepts a message string and discards it.
 */
package com.calsatec.data

private data object SubmitLogIgnore : (String) -> Unit {
    override fun invoke(message: String) = Unit
}
