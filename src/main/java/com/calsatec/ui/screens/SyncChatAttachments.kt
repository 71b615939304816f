/*
 * Brings the local copies of a server conversation's attachments up to date. Server messages that
 * have assets are walked in reverse list order, and each is matched to a local message by a
 * prefixed id. If the local attachments are fewer than the assets, or any is not on disk, the
 * assets are downloaded and the local message is updated.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.ChatMediaAttachment
import java.io.File

internal suspend fun syncChatAttachments(
    conversation: UnifiedAppApi.RemoteConversation?,
    prefsManager: PreferencesManager,
    context: Context,
    serverId: String,
    accountId: String
) {
    conversation?.messages.orEmpty().asReversed().filter { it.assets.isNotEmpty() }.forEach { message ->
        val localMessageId = "server-message-${message.id}"
        val localMessage = prefsManager.chatConversations.firstOrNull { it.serverConversationId == serverId }
            ?.messages
            ?.firstOrNull { it.id == localMessageId }
        // Attachments are complete when every expected asset is present as a local file.
        val complete = localMessage?.attachments.orEmpty().let { attachments ->
            attachments.size == message.assets.size &&
                attachments.all { attachment ->
                    val uri = Uri.parse(attachment.uri)
                    // A file URI becomes its path, and any other string is used as a path
                    // directly, so a content URI never counts as present.
                    val path = if (uri.scheme == "file") uri.path else attachment.uri
                    path != null && File(path).isFile
                }
        }
        if (!complete) {
            val imported = downloadUnifiedChatAttachments(context, prefsManager, serverId, message)
            // Results are stored only if something was downloaded and the signed-in account still
            // matches the one the sync began with.
            if (prefsManager.appAccountSession?.user?.id == accountId && imported.isNotEmpty()) {
                prefsManager.updateSyncedChatAttachments(
                    accountId, serverId, localMessageId,
                    imported.map { ChatMediaAttachment(it.uri.toString(), it.mimeType, it.resolvedName) }
                )
            }
        }
    }
}

/**
 * Downloads the assets of one server message into the app's files, one file per asset; an asset
 * that fails to download is left out.
 */
private suspend fun downloadUnifiedChatAttachments(
    context: Context,
    prefsManager: PreferencesManager,
    serverId: String,
    message: UnifiedAppApi.RemoteChatMessage
): List<UiChatAttachment> {
    // Files are grouped in one directory per server conversation id.
    val directory = File(context.filesDir, "chat_attachments/$serverId").apply { mkdirs() }
    return message.assets.mapNotNull { asset ->
        val output = File(directory, "${asset.id}-${asset.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")}")
        UnifiedAppApi.downloadAsset(prefsManager, asset.id, output).getOrNull()?.let {
            UiChatAttachment(Uri.fromFile(output), asset.mediaType.ifBlank { "application/octet-stream" }, asset.name)
        }
    }
}
