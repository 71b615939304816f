/*
 * Supplies the delete-conversation dialog title as a stored composable lambda: bold text in the
 * theme's primary text colour.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.textPrimary

/**
 * It takes no receiver, so it fits plain () -> Unit title slots.
 */
internal val deleteConversationDialogTitle: @Composable (() -> Unit) = { ->
    Text(
                text = "删除对话",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
}
