/*
 * Closes the export confirmation by setting the shared dialog flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaCloseExportConfirm(
    private val showExportConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExportConfirmState.value = false
    }

}
