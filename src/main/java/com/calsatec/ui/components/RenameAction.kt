/*
 * Function object that forwards each invocation to the given onRename callback.
 */
package com.calsatec.ui.components

internal class RenameAction(
    private val onRename: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRename()
    }
}
