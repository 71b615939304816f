/*
 * Text-change callback that stores the edited conversation name, cut to its first 40 characters.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameConversationNameChangeHandler(
    private val renameConversationValue: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        renameConversationValue.value = it.take(40)
    }
}
