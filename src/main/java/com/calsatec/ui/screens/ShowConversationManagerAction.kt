/*
 * Callback that shows the conversation manager by setting its visibility state to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowConversationManagerAction(
    private val showConversationManager: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showConversationManager.value = true
    }
}
