package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textPrimary

/**
 * One tab of the video library's series or episode row: the name selects it, then its rename
 * (secondaryAction) and delete (danger) actions.
 */
@Composable
internal fun TabItem(
    text: String,
    selected: Boolean,
    action: () -> Unit,
    secondaryAction: () -> Unit,
    danger: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = action) {
            Text(text, color = if (selected) accentGreen else textPrimary, fontSize = 13.sp)
        }
        TextButton(onClick = secondaryAction) { Text("重命名", fontSize = 12.sp) }
        TextButton(onClick = danger) { Text("删除", color = accentRed, fontSize = 12.sp) }
    }
}
