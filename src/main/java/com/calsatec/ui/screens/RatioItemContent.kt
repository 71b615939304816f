/*
 * Renders one aspect-ratio chip for each lazy list index, reading the ratio from items and marking
 * it as selected and supported. A click stores the ratio and rewrites the prompt through
 * addRatioPrefix.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.calsatec.model.ModelCapabilities

class RatioItemContent(
    private val items: List<Any?>,
    private val caps: ModelCapabilities?,
    private val selectedRatio: MutableState<String>,
    private val positivePrompt: MutableState<String>,
) {

    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // Every entry must be a String; any other value throws ClassCastException here.
        val ratio = items[i] as String
        val isSelected = selectedRatio.value == ratio
        // Without capability info every ratio counts as supported
        val isSupported = caps?.supportedRatios?.contains(ratio) ?: true
        // The remember keys are the state holders, not their values, so the callback survives text
        // edits and reads the current prompt when clicked.
        val onClick = remember(selectedRatio, ratio, positivePrompt) {
            {
                selectedRatio.value = ratio
                positivePrompt.value = addRatioPrefix(positivePrompt.value, ratio)
            }
        }
        RatioChip(
            ratio = ratio,
            selected = isSelected,
            supported = isSupported,
            onClick = onClick
        )
    }
}
