/*
 * Sets the detect-confirmation flag to true when invoked, so that confirmation is shown.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDetectConfirmAction(
    private val showDetectConfirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDetectConfirmState.value = true
    }
}
