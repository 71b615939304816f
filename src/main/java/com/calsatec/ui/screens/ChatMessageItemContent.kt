/*
 * Renders one chat message row in a lazy list. It reads the item at the given index as a
 * UiChatMessage, finds the conversation tool call whose child task matches the message's source
 * task, and draws a ChatBubble with avatar-pick, preview and download actions. After the bubble it
 * draws a generation card for each tool call listed under the message id. The confirm and cancel
 * actions on those cards share the submitting-card map, coroutine scope, retry keys, preferences
 * and conversation list state. The caller must route only message items here, since the cast
 * throws otherwise.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatGenerationToolCall
import kotlinx.coroutines.CoroutineScope

internal class ChatMessageItemContent(
    private val items: List<ChatVisualItem>,
    private val currentConversation: ChatConversation?,
    private val callsByMessage: Map<String, List<ChatGenerationToolCall>>,
    private val aiAvatarPath: MutableState<String?>,
    private val userAvatarPath: MutableState<String?>,
    private val avatarPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val avatarPickTarget: MutableState<String?>,
    private val context: Context,
    private val previewMediaAttachment: MutableState<UiChatAttachment?>,
    private val submittingCards: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val retryKeys: MutableMap<String, String>,
    private val prefsManager: PreferencesManager,
    private val conversations: MutableState<List<ChatConversation>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index] as UiChatMessage
        // A blank source task id never matches. Messages without a source task therefore get a
        // null tool call, even when some call has a blank child task id.
        val toolCall = currentConversation?.toolCalls
            ?.firstOrNull { it.childTaskId == message.sourceTaskId && message.sourceTaskId.isNotBlank() }
        ChatBubble(
            message = message,
            toolCall = toolCall,
            aiAvatarPath = aiAvatarPath.value,
            userAvatarPath = userAvatarPath.value,
            avatarPickAction = AvatarTargetPicker(avatarPickerLauncher, avatarPickTarget),
            previewAction = AttachmentPreviewAction(context, previewMediaAttachment),
            downloadAction = AttachmentDownloadAction(context)
        )
        // A message id missing from the map yields an empty list and draws no cards. A card shows
        // as submitting only while the map holds true for its call id.
        callsByMessage[message.id].orEmpty().forEach { call ->
            ChatGenerationToolCard(
                call = call,
                isSubmitting = submittingCards[call.id] == true,
                confirmAction = ConfirmChatGeneration(
                    call,
                    currentConversation,
                    submittingCards,
                    scope,
                    retryKeys,
                    prefsManager,
                    context,
                    conversations
                ),
                dismissAction = CancelChatGeneration(
                    call,
                    currentConversation,
                    scope,
                    prefsManager,
                    context,
                    conversations
                )
            )
        }
    }
}
