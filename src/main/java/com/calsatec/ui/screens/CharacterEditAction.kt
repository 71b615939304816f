/*
 * Callback that stores the chosen character for editing, then sets the shared editor-visibility
 * flag to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterEditAction(
    private val editingCharacter: MutableState<DramaCharacter?>,
    private val showCharacterEditor: MutableState<Boolean>,
) : Function1<DramaCharacter, Unit> {
    override fun invoke(it: DramaCharacter) {
        editingCharacter.value = it
        showCharacterEditor.value = true
    }
}
