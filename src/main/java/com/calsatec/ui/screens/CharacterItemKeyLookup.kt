/*
 * Maps a list index to the key computed for the DramaCharacter at that index.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterItemKeyLookup(
    private val key: (DramaCharacter) -> Any?,
    private val items: List<DramaCharacter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
