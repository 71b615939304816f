/*
 * Builds a literal-match regex fragment from a mention option's token, escaping any metacharacters
 * the token contains.
 */
package com.calsatec.ui.screens

internal object StoredStoryboardMentionAlternatives : (StoryboardMentionOption) -> CharSequence {
    override fun invoke(it: StoryboardMentionOption): CharSequence = Regex.escape(it.token)
}
