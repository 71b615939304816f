/*
 * Runs the supplied set-active callback when invoked, adding no behaviour.
 */
package com.calsatec.ui.screens

internal class SetActiveAction(
    private val onSetActive: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetActive()
    }
}
