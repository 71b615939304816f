/*
 * Pulls chat conversations from the server and merges them into the locally stored history. One
 * refresh at a time runs on the IO dispatcher behind a shared mutex. Each refresh reads the
 * signed-in account and fetches either one conversation or the whole list. It converts each remote
 * conversation into a local one with its messages and tool calls, and collects error texts for
 * failed user messages. Both go to the preferences store in a single merge, and the raw remote
 * list is returned.
 */
package com.calsatec.data

import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatGenerationToolCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ChatHistorySync {
    /**
     * Serializes refreshes so two syncs cannot interleave their read, fetch and merge steps over
     * the same stored conversations.
     */
    private val mutex = Mutex()

    suspend fun refresh(
        preferences: PreferencesManager,
        serverConversationId: String? = null,
        authoritative: Boolean = false
    ): List<UnifiedAppApi.RemoteConversation> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // With no signed-in account, nothing is fetched and an empty list is returned.
            val accountId = preferences.getAppAccountSession()?.user?.id
                ?: return@withLock emptyList<UnifiedAppApi.RemoteConversation>()
            // With an id, only local conversations bound to that server id are targets; with null,
            // every stored conversation is.
            val targetLocalIds = preferences.getChatConversations()
                .filter {
                    serverConversationId == null || it.serverConversationId == serverConversationId
                }
            val remote = if (serverConversationId != null) {
                // getOrThrow rethrows a failed fetch out of refresh, so the lock is released and
                // nothing is merged.
                listOf(UnifiedAppApi.getConversation(preferences, serverConversationId).getOrThrow())
            } else {
                UnifiedAppApi.listConversations(preferences).getOrThrow()
            }
            // Discard the fetched data if the signed-in account changed meanwhile.
            if (preferences.getAppAccountSession()?.user?.id != accountId) {
                return@withLock emptyList<UnifiedAppApi.RemoteConversation>()
            }
            val configsByServerId = preferences.getChatApiConfigs().associateBy { it.id }
            val targetLocalsByServerId = targetLocalIds.associateBy { it.serverConversationId }
            val remoteConversations = remote.map { source ->
                val previous = targetLocalsByServerId[source.id]
                // Ids already stored locally, used below to spot newly arrived assistant replies.
                val previousIds = previous?.messages.orEmpty().map { it.id }.toSet()
                // Server message 42 always becomes "server-message-42", so repeated syncs yield
                // stable ids that previousIds can match.
                val sourceMessages = source.messages.map { message ->
                    ChatConversationMessage(
                        "server-message-${message.id}",
                        message.role,
                        message.content,
                        emptyList(),
                        "",
                        emptyList(),
                        message.taskId
                    )
                }
                // An existing local conversation keeps its id and unlisted fields; a new one takes
                // the server creation time, or the current time when that is zero or less.
                val localConversation = previous ?: ChatConversation(
                    id = "server-conversation-${source.id}",
                    serverConversationId = source.id,
                    createdAt = source.createdAtMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
                )
                // Model name falls back from the config's selected model to its name to the
                // previous value. The unread flag stays set once set, and is raised when a new
                // assistant message arrives while the conversation is not visible.
                localConversation.copy(
                    name = source.title,
                    messages = sourceMessages,
                    toolCalls = source.toolCalls.map { call ->
                        ChatGenerationToolCall(
                            id = call.id,
                            parentTaskId = call.parentTaskId,
                            name = call.name,
                            status = call.status,
                            prompt = call.prompt,
                            modelDisplayName = call.modelDisplayName,
                            quotedCredits = call.quotedCredits,
                            childTaskId = call.childTaskId,
                            childTaskStatus = call.childTaskStatus,
                            errorMessage = call.errorMessage,
                            aspectRatio = call.aspectRatio,
                            resolution = call.resolution,
                            quality = call.quality,
                            durationSeconds = call.durationSeconds,
                            parentMessageId = source.messages.firstOrNull {
                                // Links the call to the first assistant message sharing its parent
                                // task id, or to an empty id when none matches.
                                it.role == "assistant" && it.taskId == call.parentTaskId
                            }?.id?.let { "server-message-$it" }.orEmpty(),
                            cardNumber = call.cardNumber
                        )
                    },
                    modelName = configsByServerId[source.modelId]?.selectedModel
                        ?.takeIf { it.isNotBlank() }
                        ?: configsByServerId[source.modelId]?.name?.takeIf { it.isNotBlank() }
                        ?: previous?.modelName.orEmpty(),
                    systemPrompt = source.systemPrompt,
                    hasUnreadReply = previous?.hasUnreadReply == true ||
                        (sourceMessages.any { it.role == "assistant" && it.id !in previousIds } &&
                            !ChatRequestRuntime.isConversationVisible(previous?.id.orEmpty())),
                    updatedAt = source.updatedAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
                )
            }
            // Per conversation, maps each failed or cancelled user message's task id to its error
            // text. A blank text becomes a fixed notice that the reply failed and the reserved
            // charge was refunded; a repeated task id keeps the last message.
            val reservationErrors = remote.associate { conversation ->
                conversation.id to conversation.messages.filter {
                    it.role == "user" && it.taskStatus in setOf("failed", "cancelled")
                }.associate {
                    it.taskId to it.taskErrorMessage.ifBlank { "模型回复失败，预扣费用已退回" }
                }
            }
            // The merge runs while the lock is still held, so no other refresh can change the
            // targets in between.
            preferences.mergeSyncedChatConversations(
                remoteConversations,
                reservationErrors,
                targetLocalIds,
                authoritative
            )
            remote
        }
    }
}
