/*
 * Packages one attachment's video thumbnail lookup as a suspending function value that yields the
 * thumbnail Uri, or null, from createOrGetChatVideoThumbnail.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class ChatAttachmentPreviewThumbnailUri(
    private val context: Context,
    private val attachment: UiChatAttachment,
) : suspend (CoroutineScope) -> Uri? {
    override suspend operator fun invoke(scope: CoroutineScope): Uri? {
        return createOrGetChatVideoThumbnail(context, attachment)
    }
}
