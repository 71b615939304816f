/*
 * Closes the duplicate-submit dialog by clearing its visibility flag, leaving any other state
 * untouched.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class DuplicateSubmitDialogDismiss(
    private val showDuplicateSubmitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDuplicateSubmitDialog.value = false
    }
}
