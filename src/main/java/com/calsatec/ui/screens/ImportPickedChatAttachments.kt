/*
 * Imports picked attachment URIs into the conversation whose id the given state holds; the state
 * is read once per call.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private fun importPickedChatAttachments(
    context: Context,
    uris: List<Uri>,
    currentConversationIdState: MutableState<String>
): List<UiChatAttachment> = importChatAttachments(
    context = context,
    conversationId = currentConversationIdState.value,
    uris = uris
)
