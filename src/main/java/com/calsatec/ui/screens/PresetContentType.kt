/*
 * Turns a content-type function that takes a preset into one that takes an index. It looks the
 * preset up in items, so an index out of range throws.
 */
package com.calsatec.ui.screens

import com.calsatec.model.AudioVoicePreset

class PresetContentType(
    private val contentType: (AudioVoicePreset) -> Any?,
    private val items: List<AudioVoicePreset>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
