/*
 * Replaces the positive prompt with the clipboard's text, and leaves it unchanged when the
 * clipboard holds no text.
 */
package com.calsatec.ui.screens

internal class PasteClipboardPrompt(
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    private val positivePrompt: androidx.compose.runtime.MutableState<String>
) {
    suspend operator fun invoke() {
        val text = clipboardManager.getText()?.text ?: return
        // The prompt is overwritten, not appended to; empty clipboard text still clears it.
        positivePrompt.value = text
    }
}
