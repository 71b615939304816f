/*
 * Keeps each match's full matched text unchanged and discards any capture groups.
 */
package com.calsatec.ui.screens

internal object StoredStoryboardMentionKept : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value
}
