/*
 * Callback that dismisses the preflight confirmation by setting its shown flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class HidePreflightConfirmAction(
    private val showPreflightConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showPreflightConfirm.value = false
    }
}
