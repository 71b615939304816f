/*
 * Checks a chat prompt and its attachments against length, count and type limits before sending,
 * and trims stored history into a bounded seed. Each check uses require, so the first failed rule
 * throws IllegalArgumentException carrying the user-facing message.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.ChatMediaAttachment

fun chatAttachmentLimit(api: ApiConfig?): Int =
    when {
        api == null -> 8
        // A server-managed API uses its own cap, clamped to 1..8; for example 0 becomes 1 and 20
        // becomes 8.
        api.isServerManagedChatApi() -> api.builtInMaxAttachments.coerceIn(1, 8)
        else -> 8
    }

fun validateChatInput(
    api: ApiConfig?,
    prompt: String,
    attachments: List<ChatMediaAttachment>,
) {
    // Counts code points, so a character stored as a surrogate pair counts once.
    require(prompt.codePointCount(0, prompt.length) <= 10_000) {
        "消息最多 10000 字，请缩短或分段发送；草稿已保留"
    }
    val limit = chatAttachmentLimit(api)
    require(attachments.size <= limit) {
        "当前模型最多支持 $limit 个附件，请移除多余附件后重试"
    }
    if (api != null && api.isServerManagedChatApi() && attachments.isNotEmpty()) {
        val modes = buildSet {
            api.builtInInputModes.forEach(::add)
            if (api.builtInSupportsVision) add("image")
        }
        attachments.forEach { attachment ->
            val type = listOf("image", "video", "audio")
                .firstOrNull { attachment.mimeType.startsWith("$it/") }
                ?: "file"
            require(type in modes) {
                "当前模型不支持所选附件类型，请更换模型或移除附件"
            }
        }
    }
}

fun boundedChatSeed(
    history: List<Pair<String, String>>,
): List<Pair<String, String>> {
    var remaining = 120_000
    return history.asReversed().asSequence()
        .filter { (role, content) ->
            role in setOf("user", "assistant", "system") && content.isNotBlank()
        }
        .take(60)
        .mapNotNull { (role, content) ->
            if (remaining == 0) return@mapNotNull null
            // Messages are walked newest first, each keeping at most its last 10,000 chars until
            // 120,000 are used; for example twelve 10,000-char messages exhaust the budget and
            // older ones are dropped.
            val allowed = minOf(10_000, remaining)
            content.takeLast(allowed).also { remaining -= it.length }.let { role to it }
        }
        .toList()
        .asReversed()
}
