/*
 * Imports picked content URIs into the current conversation off the main thread, then merges them
 * into the pending attachment list.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addPickedAttachments(
    context: Context,
    uris: List<Uri>,
    currentConversationId: MutableState<String>,
    pendingAttachments: MutableState<List<UiChatAttachment>>
) {
    // Import runs on the IO dispatcher, using the conversation id read when it starts.
    val imported = withContext(Dispatchers.IO) {
        importChatAttachments(context, currentConversationId.value, uris)
    }
    // Existing items come first, so a repeated URI keeps the older entry; with a cap of nine,
    // seven pending plus four new keeps only two new.
    pendingAttachments.value = (pendingAttachments.value + imported)
        .distinctBy { it.uri.toString() }
        .take(9)
}
