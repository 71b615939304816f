/*
 * Callback that opens the character editor with no character selected.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterEditorOpenAction(
    private val editingCharacter: MutableState<DramaCharacter?>,
    private val showCharacterEditor: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Clearing first means any earlier selection is not carried into the editor.
        editingCharacter.value = null
        showCharacterEditor.value = true
    }
}
