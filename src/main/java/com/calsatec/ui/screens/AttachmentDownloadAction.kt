/*
 * Adapts a Context into a one-argument callback that downloads whichever chat attachment it
 * receives.
 */
package com.calsatec.ui.screens

import android.content.Context

internal class AttachmentDownloadAction(
    private val context: Context
) : (UiChatAttachment) -> Unit {
    override fun invoke(attachment: UiChatAttachment) {
        downloadChatAttachment(context, attachment)
    }
}
