/*
 * Reconciles fetched conversations with the local list, and uses the list as it was before the
 * fetch to tell local deletions from new local items. Conversations are paired by server id. Their
 * messages are merged in one of two ways: server-first through restoreServerChatMessages, or
 * position-preserving through mergeChatMessages. Both pair messages through sameChatMessage.
 */
package com.calsatec.data

import com.calsatec.model.ChatConversation
import com.calsatec.model.ChatConversationMessage

fun mergeChatConversationSnapshot(
    incoming: List<ChatConversation>,
    latest: List<ChatConversation>,
    original: List<ChatConversation>,
    failedTasks: Map<String, Map<String, String>>,
    authoritative: Boolean = false
): List<ChatConversation> {
    // Blank server ids are left out, so a local conversation that was never synced still passes
    // the trailing filter.
    val originalServerIds = original.mapNotNull { it.serverConversationId.takeIf { id -> id.isNotBlank() } }.toSet()
    val latestIds = latest.map { it.id }.toSet()
    // Remote entries come first, then local conversations the fetch lacks that are unsynced or new
    // since the snapshot; distinctBy keeps the first item per id, so a merged remote entry beats
    // its local twin.
    return (incoming.mapNotNull { remote ->
        val base = original.firstOrNull { it.serverConversationId == remote.serverConversationId }
        val local = latest.firstOrNull { it.serverConversationId == remote.serverConversationId }
        // A conversation known before but removed locally since then is not brought back.
        if (base != null && base.id !in latestIds) return@mapNotNull null
        if (local == null) return@mapNotNull remote
        // Failures are keyed by server conversation id, then by the local relay job id with its
        // task prefix removed.
        val failure = failedTasks[remote.serverConversationId]?.get(local.requestRelayJobId.removePrefix("huiyu-task:"))
        val mergedMessages = (
            if (authoritative) restoreServerChatMessages(remote.messages, local.messages, base?.messages.orEmpty())
            else mergeChatMessages(remote.messages, local.messages)
        ).toMutableList()
        // A failed request becomes an assistant message; its fixed id stops a repeated sync from
        // adding it twice, and the request fields are cleared below.
        if (failure != null && local.requestId.isNotBlank()) {
            val messageId = "assistant-${local.requestId}"
            if (mergedMessages.none { it.id == messageId }) {
                mergedMessages += ChatConversationMessage(
                    id = messageId,
                    role = "assistant",
                    text = "请求失败：$failure",
                    processingSteps = listOf("任务已提交", "模型处理失败")
                )
            }
        }
        // The result keeps the local id so the conversation stays addressable, and unread holds if
        // either side has it.
        remote.copy(
            id = local.id,
            messages = mergedMessages,
            requestId = if (failure != null) "" else local.requestId,
            requestStatus = if (failure != null) "" else local.requestStatus,
            requestRelayJobId = if (failure != null) "" else local.requestRelayJobId,
            requestRelayBaseUrl = if (failure != null) "" else local.requestRelayBaseUrl,
            requestStartedAt = if (failure != null) 0L else local.requestStartedAt,
            hasUnreadReply = local.hasUnreadReply || remote.hasUnreadReply
        )
    } + latest.filter { local ->
        local.serverConversationId !in incoming.map { it.serverConversationId } &&
            (local.serverConversationId.isBlank() || local.serverConversationId !in originalServerIds)
    }).distinctBy { it.id }
}

private fun ChatConversationMessage.matchesRestoredMessage(other: ChatConversationMessage): Boolean {
    return sameChatMessage(this, other)
}

fun restoreServerChatMessages(
    remote: List<ChatConversationMessage>,
    current: List<ChatConversationMessage>,
    original: List<ChatConversationMessage>
): List<ChatConversationMessage> {
    // Server order and text win; a local match, by id and role first, else by sameChatMessage,
    // only fills missing attachments and always supplies the processing steps.
    val restored = remote.map { message ->
        val local = current.firstOrNull { it.id == message.id && it.role == message.role }
            ?: current.firstOrNull { it.matchesRestoredMessage(message) }
        message.copy(
            attachments = message.attachments.ifEmpty { local?.attachments.orEmpty() },
            processingSteps = local?.processingSteps.orEmpty()
        )
    }
    // Snapshot messages the server no longer has are dropped; messages added locally since the
    // snapshot and absent remotely are appended.
    return restored + current.filter { message ->
        message.id !in original.map { it.id } && remote.none { it.matchesRestoredMessage(message) }
    }
}

/**
 * For example, user messages local-1 "hi " and server-message-7 "hi" with no task ids match on
 * trimmed text, but two server-message ids never match on text.
 */
fun sameChatMessage(a: ChatConversationMessage, b: ChatConversationMessage): Boolean {
    if (a.role != b.role) return false
    if (a.id.isNotBlank() && a.id == b.id) return true
    if (a.sourceTaskId.isNotBlank() && b.sourceTaskId.isNotBlank()) return a.sourceTaskId == b.sourceTaskId
    if (a.id.startsWith("server-message-") && b.id.startsWith("server-message-")) return false
    return a.text.isNotBlank() && a.text.trim() == b.text.trim()
}

fun upsertCompletedChatMessage(
    current: List<ChatConversationMessage>,
    message: ChatConversationMessage
): List<ChatConversationMessage> {
    val placeholders = current.filter { existing ->
        existing.role == message.role &&
            (existing.id == message.id || message.sourceTaskId.isNotBlank() && existing.sourceTaskId == message.sourceTaskId)
    }
    if (placeholders.isEmpty()) return current + message
    // A server-style id is preferred as the kept placeholder; the others are removed, and the kept
    // one keeps its id and position while taking the new text, with other fields replaced only
    // when supplied.
    val target = placeholders.firstOrNull { it.id.startsWith("server-message-") } ?: placeholders.first()
    return current
        .filter { it === target || it !in placeholders }
        .map { existing ->
            if (existing === target) existing.copy(
                text = message.text,
                attachments = message.attachments.ifEmpty { existing.attachments },
                processingSteps = message.processingSteps.ifEmpty { existing.processingSteps },
                sourceTaskId = message.sourceTaskId.ifBlank { existing.sourceTaskId }
            ) else existing
        }
}

fun mergeChatMessages(
    remote: List<ChatConversationMessage>,
    current: List<ChatConversationMessage>
): List<ChatConversationMessage> {
    val localMessages = current.filterNot { it.id.startsWith("stream-") }
    // Local index to the result id it was paired with or inserted as.
    val mapped = linkedMapOf<Int, String>()
    val result = remote.distinctBy { it.id }.map { message ->
        val indexes = (
            localMessages.indices
                .filter { localMessages[it].id == message.id && localMessages[it].role == message.role } +
                localMessages.indices
                    .filter {
                        message.sourceTaskId.isNotBlank() &&
                            localMessages[it].role == message.role &&
                            localMessages[it].sourceTaskId == message.sourceTaskId
                    }
            ).distinct()
            .ifEmpty {
                // Fallback only: the first unpaired local that is not the exact id of another
                // remote message, so it pairs with at most one remote.
                localMessages.indices
                    .filter { it !in mapped && sameChatMessage(localMessages[it], message) && remote.none { r -> r.id == localMessages[it].id && r.id != message.id } }
                    .take(1)
            }
        indexes.forEach { mapped[it] = message.id }
        val locals = indexes.map { localMessages[it] }
        message.copy(
            attachments = message.attachments.ifEmpty { locals.firstOrNull { it.attachments.isNotEmpty() }?.attachments.orEmpty() },
            processingSteps = locals.firstNotNullOfOrNull { it.processingSteps.takeIf { steps -> steps.isNotEmpty() } }.orEmpty()
        )
    }.toMutableList()
    // Local-only messages are inserted next to their nearest mapped neighbour.
    localMessages.forEachIndexed { index, message ->
        if (index in mapped) return@forEachIndexed
        val nextId = (index + 1 until localMessages.size).firstNotNullOfOrNull { mapped[it] }
        val previousId = (index - 1 downTo 0).firstNotNullOfOrNull { mapped[it] }
        val nextAt = result.indexOfFirst { it.id == nextId }
        val previousAt = result.indexOfFirst { it.id == previousId }
        // Locals [A, X, B] with A and B paired to remote a and b give [a, b]; X finds next
        // neighbour b at index 1, giving [a, X, b]; with no mapped neighbour it goes last.
        result.add(if (nextAt >= 0) nextAt else previousAt.takeIf { it >= 0 }?.plus(1) ?: result.size, message)
        // Recording it lets a following local-only message anchor on it, keeping local order.
        mapped[index] = message.id
    }
    return result
}
