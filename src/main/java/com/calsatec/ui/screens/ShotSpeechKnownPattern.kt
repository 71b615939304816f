/*
 * Escapes a known string so that, once placed inside a regex, it matches only its exact text.
 */
package com.calsatec.ui.screens

internal object ShotSpeechKnownPattern : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = Regex.escape(it)
}
