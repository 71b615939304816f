/*
 * Escapes a string so every regex metacharacter in it is matched literally when the result is
 * embedded in a larger pattern.
 */
package com.calsatec.ui.screens

internal object LegacyTrailingMentionAlternatives : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = Regex.escape(it)
}
