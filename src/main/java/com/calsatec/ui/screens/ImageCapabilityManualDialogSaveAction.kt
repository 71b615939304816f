/*
 * Save handler that passes the selected ratios and qualities to onSave as lists.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ImageCapabilityManualDialogSaveAction(
    private val onSave: (List<String>, List<String>) -> Unit,
    private val allRatios: List<String>,
    private val allQualities: List<String>,
    private val selectedRatios: MutableState<Set<String>>,
    private val selectedQualities: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Filtering the full list keeps its order rather than the selection's: allRatios [a, b, c]
        // with {c, a} gives [a, c], and values absent from allRatios are dropped.
        val orderedRatios = allRatios.filter { selectedRatios.value.contains(it) }
        val orderedQualities = allQualities.filter { selectedQualities.value.contains(it) }
        onSave(orderedRatios, orderedQualities)
    }
}
