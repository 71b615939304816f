/*
 * Polls the server for chat changes every 2.5 seconds until the calling scope is cancelled. Each
 * pass finds the local conversation named by the state. At most every 30 seconds it refreshes
 * preferences and the full history; on other passes it refreshes only that conversation. It then
 * starts a background attachment sync for that conversation.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import com.calsatec.data.ChatHistorySync
import com.calsatec.data.ChatPreferencesSync
import com.calsatec.data.PreferencesManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.refreshChatConversations(
    prefsManager: PreferencesManager,
    latestConversationIdState: State<String>,
    context: Context
) {
    // Zero makes the first pass do a full refresh.
    var lastMetadataRefresh = 0L
    var attachmentSync: Job? = null
    while (true) {
        try {
            val latestLocalConversation = prefsManager.chatConversations.firstOrNull {
                it.id == latestConversationIdState.value
            }
            val serverId = latestLocalConversation?.serverConversationId.orEmpty()
            val metadataDue = System.currentTimeMillis() - lastMetadataRefresh >= 30_000L
            if (metadataDue) ChatPreferencesSync.refresh(prefsManager)
            val conversations = if (metadataDue) { ChatHistorySync.refresh(prefsManager) }
                else if (serverId.isNotBlank()) ChatHistorySync.refresh(prefsManager, serverId)
                else emptyList()
            // This is set only after both refreshes succeed, so a failure repeats the full refresh
            // on the next pass.
            if (metadataDue) lastMetadataRefresh = System.currentTimeMillis()
            // Only one sync job runs at a time; a pass that finds the job still active skips it.
            // If the list lacks the conversation, null is passed and the sync does nothing.
            if (attachmentSync?.isActive != true && serverId.isNotBlank()) {
                val accountId = prefsManager.appAccountSession?.user?.id.orEmpty()
                val serverConversation = conversations.firstOrNull { it.id == serverId }
                attachmentSync = launch(Dispatchers.IO) {
                    syncChatAttachments(serverConversation, prefsManager, context, serverId, accountId)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the loop stops; other errors are logged and polling
            // continues.
            throw cancelled
        } catch (error: Exception) {
            Log.w("ChatHistorySync", "Unable to refresh conversations", error)
        }
        delay(2_500L)
    }
}
