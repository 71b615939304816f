/*
 * Binds one character to the add-images callback as a click handler that takes no arguments.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterAddImagesClick(
    private val onAddImages: (DramaCharacter) -> Unit,
    private val character: DramaCharacter
) : () -> Unit {
    override fun invoke() {
        onAddImages(character)
    }
}
