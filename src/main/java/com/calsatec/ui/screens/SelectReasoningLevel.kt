/*
 * Callback bound to one level string at construction; each invoke writes that level into reasoning
 * state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class SelectReasoningLevel(
    private val level: String,
    private val reasoning: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        reasoning.value = level
    }
}
