/*
 * Wraps a chat attachment's URI with its MIME type and name, derives its media kind from the MIME
 * prefix, and falls back to a name taken from the URI.
 */
package com.calsatec.ui.screens

import android.net.Uri

data class UiChatAttachment(
    val uri: Uri,
    val mimeType: String = "image/jpeg",
    val displayName: String = ""
) {
    val isVideo: Boolean
        get() = mimeType.startsWith("video/", ignoreCase = true)

    val isImage: Boolean
        get() = mimeType.startsWith("image/", ignoreCase = true)

    val isAudio: Boolean
        get() = mimeType.startsWith("audio/", ignoreCase = true)

    /**
     * A null scheme gives false, so only http or https URIs count as remote.
     */
    val isRemote: Boolean
        get() = uri.scheme.equals("http", ignoreCase = true) ||
            uri.scheme.equals("https", ignoreCase = true)

    val resolvedName: String
        get() = displayName.ifBlank {
            // For example, a last segment of photo.jpg?x=1 gives photo.jpg; if nothing is left,
            // the default label is used.
            uri.lastPathSegment?.substringAfterLast('/')?.substringBefore('?').orEmpty()
                .ifBlank { "附件" }
        }

    // The names the chat input's chips read.
    val fileUrl: String get() = uri.toString()
    /**
     * Unlike displayLabel, this stays blank when no name was given.
     */
    val fileName: String get() = displayName
    val displayLabel: String get() = resolvedName
    /** A picked attachment carries no separate thumbnail; image chips show the file itself. */
    val thumbnailUrl: String? get() = null
}
