/*
 * Click handler that adds its quality to the shared selection if it is absent and removes it if it
 * is present.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ImageCapabilityManualDialogQualityToggle(
    private val quality: String,
    private val selectedQualities: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set, rather than changing one in place, is a state write that Compose
        // readers observe.
        selectedQualities.value = if (selectedQualities.value.contains(quality)) {
            selectedQualities.value - quality
        } else {
            selectedQualities.value + quality
        }
    }
}
