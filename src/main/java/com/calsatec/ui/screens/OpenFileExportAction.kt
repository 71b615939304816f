/*
 * Callback that requests the file export UI by setting its visibility flag to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenFileExportAction(
    private val showFileExport: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFileExport.value = true
    }
}
