/*
 * Opens a preview by storing a DramaAssetPreview tagged "character" with the character's id and
 * the chosen reference id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterReferencePreview(
    private val preview: MutableState<DramaAssetPreview?>
) : (DramaCharacter, String) -> Unit {
    override fun invoke(character: DramaCharacter, referenceId: String) {
        preview.value = DramaAssetPreview("character", character.id, referenceId)
    }
}
