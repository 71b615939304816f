package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * One model row of a picker: label and subtitle (a note or a price), selected highlight, and the
 * default, note and remove buttons. A tap on the row calls onClick.
 */
@Composable
internal fun ModelItemRow(
    label: String,
    subtitle: String,
    selected: Boolean,
    isDefault: Boolean,
    onSetDefault: () -> Unit,
    showRemove: Boolean,
    onRemove: () -> Unit,
    onEditNote: () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) ModelPickerColors.Selected else ModelPickerColors.Card, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = if (selected) ModelPickerColors.Accent else textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) Text(subtitle, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onEditNote) { Text("备注", fontSize = 12.sp) }
        TextButton(onClick = onSetDefault, enabled = !isDefault) { Text(if (isDefault) "默认" else "设为默认", fontSize = 12.sp) }
        if (showRemove) TextButton(onClick = onRemove) { Text("移除", fontSize = 12.sp) }
    }
}

/** The remove action of rows that show no remove button. */
internal object ModelItemNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
