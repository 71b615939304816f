/*
 * Wraps a character and an add-images callback into a no-argument action that hands that same
 * character over whenever invoked.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

internal class AddCharacterImagesAction(
    private val onAddImages: (DramaCharacter) -> Unit,
    private val character: DramaCharacter,
) : Function0<Unit> {
    override fun invoke() {
        onAddImages(character)
    }
}
