/*
 * Wraps a delete callback and a fixed index into a no-argument function.
 */
package com.calsatec.ui.screens

private class DeleteReferenceImage(private val onDelete: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() = onDelete(index)
}
