/*
 * Does the same add-or-remove toggle as the quality handler, but for one ratio string in the
 * shared ratio selection.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ImageCapabilityManualDialogRatioToggle(
    private val ratio: String,
    private val selectedRatios: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedRatios.value = if (selectedRatios.value.contains(ratio)) {
            selectedRatios.value - ratio
        } else {
            selectedRatios.value + ratio
        }
    }
}
