/*
 * Callback that hides the new-conversation dialog by setting its visibility flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissNewConversationDialogAction(
    private val showNewConversationDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNewConversationDialog.value = false
    }
}
