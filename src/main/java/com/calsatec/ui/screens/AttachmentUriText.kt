/*
 * Turns a chat attachment into the string form of its uri, for use as a plain function value.
 */
package com.calsatec.ui.screens

private object AttachmentUriText : (UiChatAttachment) -> String {
    override fun invoke(attachment: UiChatAttachment): String = attachment.uri.toString()
}
