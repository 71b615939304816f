/*
 * Shows one remote content item as a dialog. A blank title falls back to 应用公告, and the body text
 * scrolls.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.model.RemoteContentItem
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The remote announcement: dismissing hides it for now, confirming mutes it for today.
 */
@Composable
fun RemoteAnnouncementDialog(
    item: RemoteContentItem,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The slot names and callbacks cross. The confirm-slot button 知道了 calls onDismiss, just as
    // tapping outside or pressing back does. Only the dismiss-slot button 今日不再提示 calls onConfirm.
    // verticalScroll lets a long body scroll inside the dialog instead of being cut off.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = darkBackground2,
        title = { Text(item.title.ifBlank { "应用公告" }, color = textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                item.body,
                color = textSecondary,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了", color = Purple700) } },
        dismissButton = { TextButton(onClick = onConfirm) { Text("今日不再提示", color = textSecondary) } },
    )
}
