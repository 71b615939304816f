/*
 * Turns a key function that takes a preset into one that takes an index by reading items[index].
 * An index out of range throws.
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

class PresetItemKey(
    private val key: (AudioVoicePreset) -> Any,
    private val items: List<AudioVoicePreset>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
