/*
 * Flips the shared expanded flag each time it is called, so it can serve directly as a click
 * callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class LogExpandToggle(private val isGenerationLogExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isGenerationLogExpanded.value = !isGenerationLogExpanded.value
    }
}
