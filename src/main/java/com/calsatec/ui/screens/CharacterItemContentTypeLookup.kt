/*
 * Maps a list index to the content type of the DramaCharacter at that index in items.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterItemContentTypeLookup(
    private val contentType: (DramaCharacter) -> Any?,
    private val items: List<DramaCharacter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
