/*
 * Text-change handler that stores edited rules text into shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class RulesChanged(
    private val rules: MutableState<String>
) : (String) -> Unit {
    /**
     * A 25,000-character paste keeps only its first 20,000; shorter input is stored unchanged.
     */
    override fun invoke(value: String) {
        // Rules text is capped at 20,000 characters.
        rules.value = value.take(20_000)
    }
}
