/*
 * Closes the prompt-clear confirmation by setting its visibility flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class PromptClearConfirmDismiss(
    private val showPromptClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPromptClearConfirm.value = false
    }
}
