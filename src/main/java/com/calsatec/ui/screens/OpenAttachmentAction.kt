/*
 * Click handler for an attachment. Image, video and audio attachments open in the in-app preview
 * by setting the shared preview state; anything else is passed to openLocalChatAttachment.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenAttachmentAction(
    private val attachment: UiChatAttachment,
    private val context: Context,
    private val previewMediaAttachment: MutableState<UiChatAttachment?>
) : () -> Unit {
    override fun invoke() {
        if (attachment.isImage || attachment.isVideo || attachment.isAudio) {
            previewMediaAttachment.value = attachment
        } else {
            openLocalChatAttachment(context, attachment)
        }
    }
}
