/*
 * Syncs the open conversation with the server on a coroutine, then reloads the on-screen messages
 * from the refreshed local store. The ids are captured before launching. After the suspending
 * refresh, the code checks that neither the account nor the open conversation changed before
 * touching the UI list. The syncing flag is raised synchronously and cleared in finally, so the
 * button reflects progress even on failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calsatec.data.ChatHistorySync
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ChatConversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class SyncCurrentConversationAction(
    private val prefsManager: PreferencesManager,
    private val scope: CoroutineScope,
    private val currentConversationId: MutableState<String>,
    private val syncingCurrentConversation: MutableState<Boolean>,
    private val context: Context,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val listState: LazyListState,
    private val conversations: MutableState<List<ChatConversation>>,
    private val showConversationManager: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Captured up front so that a switch to another conversation during the refresh can be
        // detected by the comparison further down.
        val conversationId = currentConversationId.value
        val accountId = prefsManager.appAccountSession?.user?.id
        // An empty remote id, from no matching local entry or none recorded, makes the refresh run
        // without a target, and the toast then reports the total synced count instead.
        val remoteConversationId = prefsManager.chatConversations.firstOrNull { it.id == conversationId }?.serverConversationId.orEmpty()
        syncingCurrentConversation.value = true
        scope.launch {
            try {
                // Errors thrown here fall into the generic catch, whose message becomes the toast
                // text.
                if (accountId.isNullOrBlank()) error("请先登录与网站相同的账号")
                val syncedConversations = ChatHistorySync.refresh(prefsManager, remoteConversationId.takeIf { it.isNotBlank() }, true)
                val currentAccountId = prefsManager.appAccountSession?.user?.id
                // Guards against a login change during the suspend call, so one account's data is
                // not shown under another.
                if (currentAccountId != accountId) error("账号已切换，请重新同步")
                conversations.value = prefsManager.chatConversations
                if (currentConversationId.value == conversationId) {
                    conversations.value.firstOrNull { it.id == conversationId }?.let { updatedConversation ->
                        val nextMessages = deduplicateUiChatMessages(updatedConversation.messages.map { it.toUiMessage() }).toMutableList()
                        // Keep the in-progress streaming message while a request is still running
                        if (updatedConversation.requestStatus.isNotBlank()) {
                            messages.firstOrNull { it.id == "stream-${updatedConversation.requestId}" }?.let(nextMessages::add)
                        }
                        // The list is replaced only when it really differs, which avoids needless
                        // recomposition of the lazy list.
                        if (messages.toList() != nextMessages) {
                            messages.clear()
                            messages.addAll(nextMessages)
                        }
                    }
                }
                val text = if (remoteConversationId.isNotBlank()) {
                    "当前对话已同步，共 ${syncedConversations.firstOrNull { it.id == remoteConversationId }?.messages?.size ?: 0} 条消息"
                } else {
                    "已同步 ${syncedConversations.size} 个网站对话，请在列表中选择对应对话"
                }
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                // Only a targeted sync of a conversation that is still open closes the manager and
                // jumps to the newest message.
                if (remoteConversationId.isNotBlank() && currentConversationId.value == conversationId) {
                    showConversationManager.value = false
                    if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // CancellationException is rethrown just above so coroutine cancellation still
                // propagates; any other failure shows its own message or a default one.
                Toast.makeText(context, error.message ?: "同步失败，请稍后重试", Toast.LENGTH_LONG).show()
            } finally { syncingCurrentConversation.value = false }
        }
    }
}
