/*
 * Function object that forwards each invocation to the given onDelete callback.
 */
package com.calsatec.ui.components

internal class DeleteAction(
    private val onDelete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
