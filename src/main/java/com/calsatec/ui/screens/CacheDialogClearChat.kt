/*
 * Builds a click handler that clears stored chat conversations, notifies the caller, then closes
 * the dialog.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager

internal fun CacheDialogClearChat(
    prefsManager: PreferencesManager,
    onClearChat: () -> Unit,
    onDismiss: () -> Unit,
): () -> Unit {
    return {
        prefsManager.clearChatConversations()
        onClearChat()
        onDismiss()
    }
}
