/*
 * Switch callback that copies the checked value straight into the shared manifest flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ChatFileExportManifestToggled(
    private val manifestState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        manifestState.value = checked
    }
}
