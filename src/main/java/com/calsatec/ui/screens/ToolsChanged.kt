/*
 * Switch handler that writes the tools on or off flag into shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class ToolsChanged(
    private val tools: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        tools.value = enabled
    }
}
