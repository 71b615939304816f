/*
 * Save action that persists the image and video generation model choices, marks the chosen model
 * as default if requested, then passes model, rules, reasoning and tools to onSave. Every state is
 * read at call time, so the values saved are whatever the screen holds when the action fires.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager

@Suppress("FunctionName")
private class SaveSelection(
    private val prefsManager: PreferencesManager,
    private val onSetDefault: (String) -> Unit,
    private val onSave: (String, String, String, Boolean) -> Unit,
    private val image: MutableState<String>,
    private val video: MutableState<String>,
    private val makeDefault: MutableState<Boolean>,
    private val model: MutableState<String>,
    private val rules: MutableState<String>,
    private val reasoning: MutableState<String>,
    private val tools: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Generation models are written first, before either callback runs.
        prefsManager.saveChatGenerationModels(image.value, video.value)
        // onSetDefault runs only when the default flag is true, and always before onSave.
        if (makeDefault.value) onSetDefault(model.value)
        onSave(model.value, rules.value, reasoning.value, tools.value)
    }
}
