/*
 * Returns the first capture group as an Int with no offset, or null when the text isn't a valid
 * Int.
 */
package com.calsatec.ui.screens

internal object QuickVideoReferencedPromptNumbers : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.groupValues[1].toIntOrNull()
}
