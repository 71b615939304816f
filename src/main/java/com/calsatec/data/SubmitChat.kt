/*
 * Submits a chat turn to the server and returns a task marker for the reply. Each attachment file
 * is uploaded first, so a missing file or failed upload stops the call before any conversation or
 * message is created. If no server conversation is bound yet, one is created, seeded with the
 * filtered history, and bound to the local ID. Then the message is posted to that conversation.
 * Every error thrown along the way is caught by runCatching and comes back as a failed Result, not
 * an exception.
 */
package com.calsatec.data

import android.net.Uri
import com.calsatec.model.ChatMediaAttachment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun UnifiedAppApi.submitChat(
    preferences: PreferencesManager,
    prompt: String,
    attachments: List<ChatMediaAttachment>,
    conversationTitle: String,
    serverConversationId: String,
    localConversationId: String,
    requestId: String,
    modelId: String,
    reasoningEffort: String,
    toolsEnabled: Boolean,
    systemPrompt: String,
    history: List<Pair<String, String>>,
    onLog: (String) -> Unit,
): Result<UnifiedAppApi.ChatSubmitResult> = runCatching {
    val assetIds = JSONArray()
    attachments.forEachIndexed { index, attachment ->
        val uri = Uri.parse(attachment.uri)
        val path = uri.path
        // The URI path must name an existing regular file. Otherwise the error shows the display
        // name, or the 1-based position when the name is blank; for example, an unnamed first
        // attachment is reported as "1".
        val file = path?.let(::File)?.takeIf { candidate -> candidate.isFile }
            ?: error(
                "附件 ${attachment.displayName.ifBlank { (index + 1).toString() }} 无法读取",
            )
        onLog(
            "正在上传附件 ${index + 1}/${attachments.size}",
        )
        // A blank MIME type falls back to a generic binary type, and a blank display name falls
        // back to the file's own name.
        assetIds.put(
            uploadTemporaryAsset(
                preferences = preferences,
                file = file,
                mimeType = attachment.mimeType.ifBlank {
                    "application/octet-stream"
                },
                displayName = attachment.displayName.ifBlank {
                    file.name
                },
            ),
        )
    }

    val initialMessages = JSONArray()
    history.forEach { (role, content) ->
        if (role in setOf("user", "assistant", "system") && content.isNotBlank()) {
            initialMessages.put(JSONObject().put("role", role).put("content", content))
        }
    }

    // Create the server-side conversation only when none is bound yet.
    val conversationID = serverConversationId.ifBlank {
        val createPayload = JSONObject()
            .put(
                "title",
                conversationTitle.ifBlank {
                    "新对话"
                },
            )
            .put("model_id", modelId)
            .put("system_prompt", systemPrompt)
            .put("initial_messages", initialMessages)
        val (code, body) = executeAuthorized(
            preferences = preferences,
            request = {
                ConversationCreateRequest(preferences, createPayload)(it)
            },
        )
        if (code !in 200..299) {
            error(
                apiError(
                    body,
                    "创建服务器对话失败 HTTP $code",
                ),
            )
        }
        // The ID is trimmed and must be non-blank. Binding happens only after a valid ID arrives,
        // so a failed creation never binds the local conversation.
        JSONObject(body).optString("id").trim().ifBlank {
            error("服务器未返回对话 ID")
        }.also {
            preferences.bindServerChatConversation(
                localConversationId = localConversationId,
                serverConversationId = it,
            )
        }
    }
    val normalizedReasoning = normalizeReasoning(reasoningEffort)
    val payload = JSONObject()
        .put("model_id", modelId)
        .put(
            "content",
            prompt.ifBlank {
                "请分析附件"
            },
        )
        .put("asset_ids", assetIds)
        .put("reasoning_effort", normalizedReasoning)
        .put("tools_enabled", toolsEnabled)
        .put("system_prompt", systemPrompt)
    // Default image and video generation models are added only when a non-blank preference is set.
    preferences.getChatGenerationModel("image").takeIf(String::isNotBlank)?.let {
        payload.put("default_image_model_id", it)
    }
    preferences.getChatGenerationModel("video").takeIf(String::isNotBlank)?.let {
        payload.put("default_video_model_id", it)
    }
    val (code, body) = executeAuthorized(
        preferences = preferences,
        request = {
            MessageSendRequest(
                preferences,
                conversationID,
                requestId,
                payload,
            )(it)
        },
    )

    if (code !in 200..299) {
        error(
            apiError(
                body,
                "对话任务提交失败 HTTP $code",
            ),
        )
    }
    // A blank task ID fails the require, which runCatching turns into a failed Result.
    val responseTask = parseTask(JSONObject(body))
    require(responseTask.id.isNotBlank()) {
        "服务器未返回任务 ID"
    }
    onLog(
        "对话任务已提交",
    )
    // taskId holds a task marker, not model text, e.g. "huiyu-task:abc".
    UnifiedAppApi.ChatSubmitResult(
        taskId = "huiyu-task:${responseTask.id}",
        conversationId = conversationID,
    )
}
