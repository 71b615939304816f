/*
 * Sets the manual setup visibility flag to true when invoked, showing that setup.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowManualSetupAction(
    private val showManualSetupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showManualSetupState.value = true
    }
}
