/*
 * Shows a dialog that loads the account's task history once, keeps only succeeded video tasks and
 * lets the user tick some of them. Ticks live in a set of task ids that the rows, the select-all
 * button and the confirm button all read, and confirming passes the ticked tasks in history order.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * Lists the account's finished video tasks from the generation history; the picked ones go to
 * onConfirm, which adds them to the current episode.
 */
@Composable
internal fun VideoHistoryAddDialog(
    prefsManager: PreferencesManager,
    onDismiss: () -> Unit,
    onConfirm: (List<UnifiedAppApi.RemoteTask>) -> Unit,
) {
    // These states are remembered, so they survive recomposition but start over each time the
    // dialog leaves composition and returns.
    val tasks = remember { mutableStateOf<List<UnifiedAppApi.RemoteTask>>(emptyList()) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val error = remember { mutableStateOf("") }
    // Keyed on Unit, the load runs once per appearance of the dialog; a failure with a null
    // message leaves the error blank, so nothing is shown.
    LaunchedEffect(Unit) {
        UnifiedAppApi.listTasks(prefsManager)
            .onSuccess { list -> tasks.value = list.items.filter { it.kind == "video" && it.status == "succeeded" } }
            .onFailure { error.value = it.message.orEmpty() }
    }
    // Confirming does not call onDismiss, so closing the dialog after a confirm is left to the
    // caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("从生成历史导入") },
        text = {
            Column {
                TextButton(onClick = VideoHistoryAddSelectAll(selectedIds, tasks), content = videoHistoryAddSelectAllLabel(selectedIds, tasks))
                // This text also shows while loading and after a failed load, since both leave the
                // list empty.
                if (tasks.value.isEmpty()) Text("暂无已完成的视频", color = textSecondary, fontSize = 12.sp)
                tasks.value.forEach { task ->
                    val selected = task.id in selectedIds.value
                    // The row and its checkbox both change the same id set; the row's toggle uses
                    // the selected value read in this composition.
                    Row(Modifier.fillMaxWidth().clickable(onClick = ToggleTaskSelection(selected, task, selectedIds)), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = selected, onCheckedChange = SetTaskSelected(task, selectedIds))
                        // A task with a blank result name is listed by its prompt.
                        Text(task.resultName.ifBlank { task.prompt }, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (error.value.isNotBlank()) Text(error.value, color = accentRed, fontSize = 11.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(tasks.value.filter { it.id in selectedIds.value }) },
                enabled = selectedIds.value.isNotEmpty(),
                content = videoHistoryAddButtonLabel(selectedIds)
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
