/*
 * Closes the fullscreen prompt editor without copying its text into the main prompt.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class FullscreenPromptDismiss(
    private val showFullscreenPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFullscreenPrompt.value = false
    }
}
