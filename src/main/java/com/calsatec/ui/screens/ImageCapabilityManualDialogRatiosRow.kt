/*
 * Lays out one QualityChip per ratio in a lazy list. Each chip shows whether its ratio is in the
 * shared MutableState set and toggles that ratio when clicked.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ImageCapabilityManualDialogRatiosRow(
    private val allRatios: List<String>,
    private val selectedRatios: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.items(allRatios) { ratio ->
            val selected = ratio in selectedRatios.value
            // Keyed on the state and the ratio, so each item keeps one toggle instance across
            // recompositions instead of building a new one each time.
            val onRatioClick = remember(selectedRatios, ratio) {
                ImageCapabilityManualDialogRatioToggle(
                    ratio = ratio,
                    selectedRatios = selectedRatios,
                )
            }
            QualityChip(
                label = ratio,
                selected = selected,
                onClick = onRatioClick,
            )
        }
    }
}
