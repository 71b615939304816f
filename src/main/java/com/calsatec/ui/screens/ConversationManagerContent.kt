/*
 * Renders the conversation manager panel. A header row holds a sync button and a clear button, and
 * below it a height-capped lazy list shows an action item first and then one row per stored
 * conversation. All state lives in holders and a snapshot list owned by the caller and written
 * here directly. Clearing updates storage through PreferencesManager, then mirrors the result into
 * the in-memory list, messages and scroll position, and closes the panel.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import com.calsatec.ui.components.HistorySyncButton
import com.calsatec.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; the holders passed in are shared with the caller and handed on, in
 * overlapping subsets, to ConversationActions and ConversationItem.
 */
@Composable
internal fun ConversationManagerContent(
syncingCurrentConversation: MutableState<Boolean>,
prefsManager: PreferencesManager,
scope: CoroutineScope,
currentConversationId: MutableState<String>,
context: Context,
messages: SnapshotStateList<UiChatMessage>,
listState: LazyListState,
conversations: MutableState<List<ChatConversation>>,
showConversationManager: MutableState<Boolean>,
newConversationName: MutableState<String>,
showNewConversationDialog: MutableState<Boolean>,
importChatLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
unreadConversationIds: MutableState<Set<String>>,
isTyping: MutableState<Boolean>,
thinkingStatus: MutableState<String>,
thinkingSteps: MutableState<List<String>>,
streamingReasoning: MutableState<String>,
inputValue: MutableState<TextFieldValue>,
pendingAttachments: MutableState<List<UiChatAttachment>>,
showReferenceMentions: MutableState<Boolean>,
exportChatLauncher: ManagedActivityResultLauncher<String, Uri?>,
exportTargetConversation: MutableState<ChatConversation?>,
renameConversationValue: MutableState<String>,
renameConversation: MutableState<ChatConversation?>,
deleteConversation: MutableState<ChatConversation?>
) {
Column(
modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 16.dp),
verticalArrangement = Arrangement.Top,
horizontalAlignment = Alignment.Start
) {
Row(
modifier = Modifier.fillMaxWidth(),
horizontalArrangement = Arrangement.SpaceBetween,
verticalAlignment = Alignment.CenterVertically
) {
Text("对话管理", color = TextPrimary, fontWeight = FontWeight.Bold)
// Syncs the account's conversations from the website, then shows the stored list again.
HistorySyncButton("chat", TextPrimary) { conversations.value = prefsManager.chatConversations }
// Clearing runs in a fixed order: the stored history for the current id, the visible messages, the
// scroll position, then the list with that entry's messages emptied, saved before it is assigned
// so storage and screen match. With conversations [A, B] and current id B, the result is [A, B'],
// where B' is B with no messages and A is unchanged.
TextButton(
onClick = {
// 同步状态下不允许清空会话。
if (syncingCurrentConversation.value) {
// The button is already disabled while syncing; this check repeats that rule inside the handler
// and returns before any storage or state is touched.
Toast.makeText(context, "正在同步中，请稍后再清空对话", Toast.LENGTH_SHORT).show()
return@TextButton
}

prefsManager.clearConversationHistory(currentConversationId.value)
Toast.makeText(context, "对话已清空", Toast.LENGTH_SHORT).show()
messages.clear()
scope.launch { listState.animateScrollToItem(0) }
val updatedConversations = conversations.value.map { item ->
if (item.id == currentConversationId.value) item.copy(messages = emptyList()) else item
}
prefsManager.saveConversations(updatedConversations)
conversations.value = updatedConversations
showConversationManager.value = false
}, enabled = !syncingCurrentConversation.value, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
// The label follows the same flag as enabled; a single line with ellipsis keeps a long label from
// growing the header row.
if (syncingCurrentConversation.value) {
Text("同步中", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
} else {
Text("清空对话", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
}
}
}
Spacer(Modifier.height(14.dp))
// The 520 dp cap bounds the panel's height; past that, the list scrolls within it.
LazyColumn(
modifier = Modifier
.fillMaxWidth()
.heightIn(max = 520.dp),
contentPadding = PaddingValues(0.dp),
verticalArrangement = Arrangement.spacedBy(7.dp)
) {
// A fixed key keeps the action item first and stable across recompositions; LazyColumn rejects
// duplicate keys, so no conversation id may equal this one.
item(key = "conversation_actions") {
ConversationActions(
newConversationName = newConversationName,
conversations = conversations,
showConversationManager = showConversationManager,
showNewConversationDialog = showNewConversationDialog,
importChatLauncher = importChatLauncher
)
}
// Rows are keyed by conversation id, so ids must be unique, and a row keeps its identity when
// entries are removed or reordered.
items(conversations.value, key = { it.id }) { item ->
ConversationItem(
item = item,
currentConversationId = currentConversationId,
prefsManager = prefsManager,
messages = messages,
showConversationManager = showConversationManager,
conversations = conversations,
unreadConversationIds = unreadConversationIds,
isTyping = isTyping,
thinkingStatus = thinkingStatus,
thinkingSteps = thinkingSteps,
streamingReasoning = streamingReasoning,
inputValue = inputValue,
pendingAttachments = pendingAttachments,
showReferenceMentions = showReferenceMentions,
exportChatLauncher = exportChatLauncher,
exportTargetConversation = exportTargetConversation,
renameConversationValue = renameConversationValue,
renameConversation = renameConversation,
deleteConversation = deleteConversation
)
}
}
}
}
