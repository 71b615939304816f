/*
 * Builds a callback that hides the conversation manager, stores the given conversation as the
 * export target, and launches the export launcher with a suggested file name. The name is built
 * from the conversation name, made usable as a file name, plus a minute-level timestamp and a
 * .json extension.
 */
package com.calsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.calsatec.model.ChatConversation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ExportChatAction(
    private val conversation: ChatConversation,
    private val exportChatLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showConversationManagerState: MutableState<Boolean>,
    private val exportTargetConversationState: MutableState<ChatConversation?>,
) : Function0<Unit> {
    override fun invoke() {
        showConversationManagerState.value = false
        exportTargetConversationState.value = conversation
        // Replace characters that are not allowed in file names
        val safeName = conversation.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(20).ifBlank { "对话" }
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date())
        // The launcher only receives the suggested name string as its input.
        exportChatLauncher.launch("绘语AI-对话-$safeName-$timestamp.json")
    }
}
