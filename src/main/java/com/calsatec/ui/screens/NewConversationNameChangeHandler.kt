/*
 * Text-change callback that stores the new conversation name, cut to its first 40 characters.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class NewConversationNameChangeHandler(
    private val newConversationName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // For example, a 45-character input keeps its first 40 characters, and shorter text is
        // stored unchanged.
        newConversationName.value = it.take(40)
    }
}
