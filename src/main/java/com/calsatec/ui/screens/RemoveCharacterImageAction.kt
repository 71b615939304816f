/*
 * Binds a character and one reference asset to a removal callback. Invoking it passes the
 * character and only the asset's id, not the asset itself.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoReferenceAsset

internal class RemoveCharacterImageAction(
    private val onRemoveImage: (DramaCharacter, String) -> Unit,
    private val character: DramaCharacter,
    private val asset: VideoReferenceAsset,
) : Function0<Unit> {
    override fun invoke() {
        onRemoveImage(character, asset.id)
    }
}
