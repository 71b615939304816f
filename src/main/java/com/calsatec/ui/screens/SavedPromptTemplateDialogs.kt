/*
 * Two dialogs for prompt templates. SavePromptTemplateDialog collects a name for a given prompt
 * and returns it through onSave. SavedPromptTemplatePickerDialog lists stored templates and
 * reports a pick or a delete. Neither dialog closes itself or changes the list; the caller hides
 * them and updates templates after each callback. ThemedHorizontalDivider supplies the separator
 * between picker rows.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.SavedPromptTemplate
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/** Asks for a name and saves the given prompt under it; saving needs a non-blank name. */
@Composable
internal fun SavePromptTemplateDialog(
    title: String,
    content: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // The typed name lives only while this dialog stays in composition, and it starts empty each
    // time the dialog is shown.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Save stays disabled until this name holds a non-blank character. onSave gets the
                // name trimmed, so "  a " is saved as "a".
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("模板名称") },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // A read-only preview of the prompt being saved, cut to four lines.
                Text(content, color = textSecondary, fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim()) }, enabled = name.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** Lists saved templates: a tap picks one, 删除 removes it. */
@Composable
internal fun SavedPromptTemplatePickerDialog(
    title: String,
    templates: List<SavedPromptTemplate>,
    onDismiss: () -> Unit,
    onSelect: (SavedPromptTemplate) -> Unit,
    onDelete: (SavedPromptTemplate) -> Unit
) {
    // The only confirm action is 关闭, which calls onDismiss just as tapping outside does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Template ids serve as item keys and must be unique, since LazyColumn throws on a
                // repeated key. The 360dp height cap makes a long list scroll inside the dialog.
                items(templates, key = { it.id }) { template ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(template) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column the space left after the delete button,
                        // so the button stays visible beside long names.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(template.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(template.content, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        // The delete button handles its own tap, so pressing it calls onDelete
                        // without also selecting the row.
                        TextButton(onClick = { onDelete(template) }) { Text("删除", color = accentRed, fontSize = 12.sp) }
                    }
                    // A divider follows every row, the last one included.
                    ThemedHorizontalDivider()
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}

/** A thin divider in the theme's card border colour. */
@Composable
internal fun ThemedHorizontalDivider() {
    HorizontalDivider(color = cardBorder)
}
