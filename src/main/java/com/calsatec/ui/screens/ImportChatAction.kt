/*
 * Closes the conversation manager, then opens a document picker through the given launcher, whose
 * result callback receives the chosen Uri or null.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ImportChatAction(
    private val importChatLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showConversationManager: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showConversationManager.value = false
        importChatLauncher.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
    }
}
