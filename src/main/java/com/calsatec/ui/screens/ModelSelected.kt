/*
 * Click handler that records its given model string as the selected model.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

class ModelSelected(
    private val model: String,
    private val selectedModel: MutableState<String>
) : () -> Unit {
    override fun invoke() { selectedModel.value = model }
}
