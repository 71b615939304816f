/*
 * Callback with no arguments that passes its one fixed preset to the onSelect function each time
 * it is called.
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

private class SelectPresetAction(
    private val onSelect: (AudioVoicePreset) -> Unit,
    private val preset: AudioVoicePreset
) : () -> Unit {
    override operator fun invoke() {
        onSelect(preset)
    }
}
