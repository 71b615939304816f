/*
 * Callback that readies an image-source choice for a character by storing its id, tagging the
 * target and raising the choice flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterImageSourceAction(
    private val pendingCharacterImageId: MutableState<String>,
    private val imageSourceTarget: MutableState<String>,
    private val showImageSourceChoice: MutableState<Boolean>,
) : Function1<DramaCharacter, Unit> {
    override fun invoke(it: DramaCharacter) {
        pendingCharacterImageId.value = it.id
        // This tag separates the case from the "project_asset" value that AssetImageSourceAction
        // writes.
        imageSourceTarget.value = "character"
        showImageSourceChoice.value = true
    }
}
