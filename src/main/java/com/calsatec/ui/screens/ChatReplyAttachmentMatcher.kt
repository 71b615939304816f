package com.calsatec.ui.screens

import android.net.Uri

// Turns a link found in a model reply into an attachment, or null when it is not a downloadable file.
internal val chatReplyAttachmentFromMatch: (MatchResult) -> UiChatAttachment? = matcher@{ match ->
    val candidate = match.value.trimEnd('.', ',', ';', '，', '。')
    // A link that fails to parse yields no attachment instead of throwing.
    val uri = runCatching { Uri.parse(candidate) }.getOrNull() ?: return@matcher null
    // Anything from '?' on is dropped, and a link without a usable name gets the fallback name.
    val fileName = uri.lastPathSegment
        ?.substringBefore('?')
        .orEmpty()
        .ifBlank { "模型返回文件" }
    val mimeType = guessChatMimeType(fileName)
    // Unknown types only count as files when the link looks like a download.
    if (mimeType == "application/octet-stream" &&
        !candidate.contains("download", ignoreCase = true) &&
        !candidate.contains("/files/", ignoreCase = true)
    ) {
        return@matcher null
    }
    UiChatAttachment(uri, mimeType, fileName)
}
