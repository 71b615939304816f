/*
 * Binds one character to the remove-image callback, so a handler given only the image string
 * passes both the character and the image.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterRemoveImage(
    private val onRemoveImage: (DramaCharacter, String) -> Unit,
    private val character: DramaCharacter
) : (String) -> Unit {
    override fun invoke(image: String) {
        onRemoveImage(character, image)
    }
}
