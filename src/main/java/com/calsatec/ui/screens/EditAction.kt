/*
 * Runs the supplied edit callback when invoked, adding no behaviour.
 */
package com.calsatec.ui.screens

internal class EditAction(
    private val onEdit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEdit()
    }
}
