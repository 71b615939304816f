/*
 * Hides the duplicate-task confirmation by setting its flag to false when invoked.
 */
package com.calsatec.ui.screens

internal class DismissDuplicateConfirm(
    private val showDuplicateTaskConfirm: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDuplicateTaskConfirm.value = false
    }
}
