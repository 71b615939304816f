/*
 * Routes a tapped chat attachment: images, videos and audio open in an in-app preview, remote
 * files are downloaded, and anything else is opened locally.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class AttachmentPreviewAction(
    private val context: Context,
    private val previewMediaAttachment: MutableState<UiChatAttachment?>
) : (UiChatAttachment) -> Unit {
    override fun invoke(attachment: UiChatAttachment) {
        when {
            // Media is checked first, so a remote image or video is previewed rather than
            // downloaded.
            attachment.isImage || attachment.isVideo || attachment.isAudio -> previewMediaAttachment.value =
                attachment

            attachment.isRemote -> downloadChatAttachment(context, attachment)
            else -> openLocalChatAttachment(context, attachment)
        }
    }
}
