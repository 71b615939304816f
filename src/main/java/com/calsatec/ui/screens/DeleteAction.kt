/*
 * Runs the supplied delete callback when invoked, adding no behaviour.
 */
package com.calsatec.ui.screens

internal class DeleteAction(
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
