package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog

/** Edits the motion prompt in a large card (MotionFullscreenPromptDialogCardContent). */
@Composable
internal fun MotionFullscreenPromptDialog(
    title: String,
    text: String,
    onTextChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        MotionFullscreenPromptDialogCardContent(title, text, onTextChange, onDismiss, onConfirm).invoke()
    }
}
