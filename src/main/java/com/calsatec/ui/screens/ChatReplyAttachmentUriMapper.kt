package com.calsatec.ui.screens

// Key used to tell reply attachments apart.
internal val chatReplyAttachmentKey: (UiChatAttachment) -> String = { it.uri.toString() }
