/*
 * Click handler that writes the output format it was built with into the shared format state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class SetFormatAction(
    private val outputFormat: String,
    private val formatState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        formatState.value = outputFormat
    }
}
