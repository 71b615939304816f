/*
 * Turns a regex match into the whole matched text and ignores any capture groups.
 */
package com.calsatec.ui.screens

internal object LegacyTrailingMentionSuffixTokens : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value
}
