/*
 * Sets the manual setup visibility flag to false when invoked, hiding that setup.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class HideManualSetupAction(
    private val showManualSetupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showManualSetupState.value = false
    }
}
