package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage
import com.calsatec.model.ChatMediaAttachment

/**
 * Every stored key goes through accountStorageKey, and the conversation list is kept as one JSON
 * string under a single key.
 */
class PreferencesManager(
    private val context: Context,
    private val gson: Gson = Gson(),
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "encrypted_huiyu_prefs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
) {
    companion object {
        private const val CHAT_CONVERSATIONS_KEY_V1 = "chat_conversations_v1"
        private const val CURRENT_CHAT_CONVERSATION_ID_KEY = "current_chat_conversation_id"
        /**
         * This lives in the companion object, so all instances share one lock for
         * read-modify-write. JVM monitors are reentrant, so the get and save calls nested inside a
         * locked block don't deadlock.
         */
        private val chatConversationsLock = Object()
    }

    // Drops messages with repeated ids, empty assistant replies and assistant replies that
    // repeat the previous one for the same source task.
    private fun normalizedChatMessages(messages: List<ChatConversationMessage>): List<ChatConversationMessage> {
        val seen = LinkedHashSet<String>()
        val normalized = ArrayList<ChatConversationMessage>()
        messages.forEach { message ->
            if (message.id.isNotBlank() && !seen.add(message.id)) return@forEach
            // Only empty assistant replies are dropped, and only when they have no attachments.
            // Empty user messages are kept.
            if (message.role == "assistant" && message.text.isBlank() && message.attachments.isEmpty()) return@forEach
            val previous = normalized.lastOrNull()
            // This compares only against the last kept message, so repeats that aren't adjacent
            // survive. A blank sourceTaskId never counts as a duplicate.
            val duplicatesPrevious = previous?.role == "assistant" &&
                message.role == "assistant" &&
                message.sourceTaskId.isNotBlank() &&
                previous.sourceTaskId == message.sourceTaskId &&
                previous.text.trim() == message.text.trim() &&
                previous.attachments == message.attachments
            if (!duplicatesPrevious) normalized.add(message)
        }
        return normalized
    }

    fun getChatConversations(): List<ChatConversation> = synchronized(chatConversationsLock) {
        // A missing key reads as an empty list.
        val json = prefs.getString(accountStorageKey(CHAT_CONVERSATIONS_KEY_V1), null) ?: return emptyList()
        // Any parse or mapping failure returns an empty list instead of throwing.
        return runCatching {
            val list: List<ChatConversation> = gson.fromJson(json, object : TypeToken<List<ChatConversation>>() {}.type) ?: emptyList()
            // Stored JSON may leave these fields null, so fill in their defaults.
            list.filter { it.id.isNotBlank() }
                .map { conversation ->
                    conversation.copy(
                        messages = normalizedChatMessages(conversation.messages),
                        modelName = conversation.modelName.orEmpty(),
                        systemPrompt = conversation.systemPrompt.orEmpty(),
                        reasoningLevel = conversation.reasoningLevel.orEmpty().ifBlank { "default" },
                        videoSendMode = conversation.videoSendMode.orEmpty().ifBlank { "auto" }
                    )
                }
                .sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    /**
     * This writes only non-blank ids, newest first, and keeps at most the 100 most recently
     * updated conversations. apply() updates memory at once and writes to disk in the background.
     */
    fun saveChatConversations(conversations: List<ChatConversation>) = synchronized(chatConversationsLock) {
        prefs.edit()
            .putString(
                accountStorageKey(CHAT_CONVERSATIONS_KEY_V1),
                gson.toJson(
                    conversations
                        .filter { it.id.isNotBlank() }
                        .map { conversation -> conversation.copy(messages = normalizedChatMessages(conversation.messages)) }
                        .sortedByDescending { it.updatedAt }
                        .take(100)
                )
            )
            .apply()
    }

    fun getCurrentChatConversationId(): String? {
        return prefs.getString(accountStorageKey(CURRENT_CHAT_CONVERSATION_ID_KEY), null)
    }

    /**
     * Lets a change listener ignore keys other than the conversation list.
     */
    fun isChatConversationStorageKey(key: String?): Boolean {
        return key == accountStorageKey(CHAT_CONVERSATIONS_KEY_V1)
    }

    fun saveCurrentChatConversationId(id: String) {
        prefs.edit().putString(accountStorageKey(CURRENT_CHAT_CONVERSATION_ID_KEY), id).apply()
    }

    fun registerChatConversationChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChatConversationChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * A non-matching id still rewrites the list unchanged. Blank reasoning level and video mode
     * fall back to "default" and "auto".
     */
    @Synchronized
    fun updateChatConversationSettings(
        conversationId: String,
        modelName: String,
        systemPrompt: String,
        reasoningLevel: String,
        videoSendMode: String,
        appToolsEnabled: Boolean
    ) {
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) conversation
            else conversation.copy(
                modelName = modelName,
                systemPrompt = systemPrompt.trim(),
                reasoningLevel = reasoningLevel.ifBlank { "default" },
                videoSendMode = videoSendMode.ifBlank { "auto" },
                appToolsEnabled = appToolsEnabled,
                updatedAt = System.currentTimeMillis()
            )
        }
        saveChatConversations(updated)
    }

    @Synchronized
    fun updateChatConversationRequestStatus(
        conversationId: String,
        requestId: String,
        status: String,
        relayJobId: String? = null,
        relayBaseUrl: String? = null
    ) = synchronized(chatConversationsLock) {
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) {
                conversation
            } else {
                val sameRequest = conversation.requestId == requestId
                // An explicit relay value wins. Otherwise the old one is kept only while the
                // request id is unchanged, and a new request starts with "".
                val effectiveRelayJobId = relayJobId ?: if (sameRequest) conversation.requestRelayJobId else ""
                val effectiveRelayBaseUrl = relayBaseUrl ?: if (sameRequest) conversation.requestRelayBaseUrl else ""
                // A blank request gives 0. Re-reporting the same request keeps its first start
                // time. A new request id starts the clock now.
                val startedAt = when {
                    requestId.isBlank() -> 0L
                    conversation.requestId == requestId && conversation.requestStartedAt > 0L -> conversation.requestStartedAt
                    else -> System.currentTimeMillis()
                }
                conversation.copy(
                    requestId = requestId,
                    requestStatus = status,
                    requestRelayJobId = effectiveRelayJobId,
                    requestRelayBaseUrl = effectiveRelayBaseUrl,
                    requestStartedAt = startedAt,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        saveChatConversations(updated)
    }

    /**
     * This acts only while requestId is still the conversation's current request. Otherwise it
     * returns false and writes nothing.
     */
    fun saveChatConversationRelayJob(
        conversationId: String,
        requestId: String,
        relayJobId: String,
        relayBaseUrl: String
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                changed = true
                val messages = conversation.messages.map { message ->
                    if (relayJobId.startsWith("huiyu-task:") && message.id == "user-$requestId") {
                        message.copy(sourceTaskId = relayJobId.removePrefix("huiyu-task:"))
                    } else {
                        message
                    }
                }
                conversation.copy(
                    messages = messages,
                    requestRelayJobId = relayJobId,
                    requestRelayBaseUrl = relayBaseUrl,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    fun bindServerChatConversation(localConversationId: String, serverConversationId: String): Boolean =
        synchronized(chatConversationsLock) {
            // A blank server id is rejected before any read or write.
            if (serverConversationId.isBlank()) return@synchronized false
            var changed = false
            val updated = getChatConversations().map { conversation ->
                if (conversation.id != localConversationId) conversation
                else conversation.copy(serverConversationId = serverConversationId, updatedAt = System.currentTimeMillis()).also { changed = true }
            }
            if (changed) {
                saveChatConversations(updated)
            }
            changed
        }

    /**
     * A status for a request that is no longer current is dropped, so a late update can't
     * overwrite a newer request.
     */
    fun updateChatConversationRequestStatusIfCurrent(
        conversationId: String,
        requestId: String,
        status: String
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                changed = true
                conversation.copy(requestStatus = status, updatedAt = System.currentTimeMillis())
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    fun mergeSyncedChatConversations(
        incoming: List<ChatConversation>,
        failedTasks: Map<String, Map<String, String>>,
        original: List<ChatConversation>,
        authoritative: Boolean = false
    ) = synchronized(chatConversationsLock) {
        val current = getChatConversations()
        val merged = mergeChatConversationSnapshot(incoming, current, original, failedTasks, authoritative)
        // The write is skipped when the merge leaves the list equal to what is stored.
        if (merged != current) saveChatConversations(merged)
    }

    fun updateSyncedChatAttachments(
        accountId: String,
        serverConversationId: String,
        messageId: String,
        attachments: List<ChatMediaAttachment>
    ) = synchronized(chatConversationsLock) {
        // Returns without change when the session account differs or there are no attachments.
        // This matches by server conversation id and leaves updatedAt alone, so ordering is
        // unchanged.
        if (getAppAccountSession()?.user?.id != accountId || attachments.isEmpty()) return@synchronized
        val current = getChatConversations()
        val updated = current.map { conversation ->
            if (conversation.serverConversationId != serverConversationId) conversation
            else conversation.copy(
                messages = conversation.messages.map { message ->
                    if (message.id == messageId) message.copy(attachments = attachments) else message
                }
            )
        }
        if (updated != current) saveChatConversations(updated)
    }

    fun completeChatConversationRequest(
        conversationId: String,
        requestId: String,
        message: ChatConversationMessage,
        hasUnreadReply: Boolean
    ): Boolean = synchronized(chatConversationsLock) {
        var changed = false
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId || conversation.requestId != requestId) {
                conversation
            } else {
                changed = true
                // Completing clears every request field, including the start time, so the
                // conversation is back to idle.
                conversation.copy(
                    messages = upsertCompletedChatMessage(conversation.messages, message),
                    requestId = "",
                    requestStatus = "",
                    requestRelayJobId = "",
                    requestRelayBaseUrl = "",
                    requestStartedAt = 0L,
                    hasUnreadReply = hasUnreadReply,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        if (changed) saveChatConversations(updated)
        changed
    }

    @Synchronized
    fun appendChatConversationMessage(
        conversationId: String,
        message: ChatConversationMessage,
        requestId: String = "",
        requestStatus: String = "",
        hasUnreadReply: Boolean = false
    ) = synchronized(chatConversationsLock) {
        val updated = getChatConversations().map { conversation ->
            if (conversation.id != conversationId) {
                conversation
            } else {
                val existingMessages = conversation.messages
                // If a message with the same id exists it is not appended. A blank id matches any
                // other blank id. The request fields below are updated either way.
                val alreadyExists = existingMessages.any { it.id == message.id }
                conversation.copy(
                    messages = if (alreadyExists) conversation.messages else conversation.messages + message,
                    requestId = requestId,
                    requestStatus = requestStatus,
                    requestRelayJobId = if (requestId.isBlank()) "" else conversation.requestRelayJobId,
                    requestRelayBaseUrl = if (requestId.isBlank()) "" else conversation.requestRelayBaseUrl,
                    requestStartedAt = if (requestId.isBlank()) 0L else conversation.requestStartedAt,
                    hasUnreadReply = hasUnreadReply,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
        saveChatConversations(updated)
    }
}
