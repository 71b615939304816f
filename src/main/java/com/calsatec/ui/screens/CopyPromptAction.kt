/*
 * Copies the full prompt text to the system clipboard as plain text, then shows a short toast
 * confirming the copy.
 */
package com.calsatec.ui.screens

private class CopyPromptAction(
    private val context: android.content.Context,
    private val fullText: String
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        clipboard.setPrimaryClip(
            android.content.ClipData.newPlainText(
                "素材生成提示词",
                fullText
            )
        )
        // The toast comes after setPrimaryClip, so it appears only once the clip is set.
        android.widget.Toast.makeText(context, "提示词已复制", android.widget.Toast.LENGTH_SHORT).show()
    }
}
