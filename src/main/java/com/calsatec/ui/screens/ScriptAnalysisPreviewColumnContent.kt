/*
 * Shows a dialog that previews analysed storyboard shots, lets the user edit any of them, and
 * hands the result back through onSave. The dialog keeps its own copy of the shots and the index
 * of the shot being edited. A row tap sets that index, the editor card replaces the list while it
 * is set, and the editor's save swaps the edited shot into the copy by id. The caller only
 * receives edits when Save passes the whole copy to onSave.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.textMuted
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.accentCyan

@Composable
fun ScriptAnalysisPreviewDialog(
    preview: DramaScriptAnalysisPreview,
    onDismiss: () -> Unit,
    onSave: (List<StoryboardShot>) -> Unit,
) {
    // This is the local working copy of the shots. It is keyed on preview, so a new preview object
    // discards earlier edits and starts again from its shots.
    var shots by remember(preview) { mutableStateOf(preview.shots) }
    // Holds the index into shots of the shot being edited, or null while the list is shown.
    var editingShotIndex by remember(preview) { mutableStateOf<Int?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Card {
            // A tapped shot opens its editor in place of the list; saving puts the edited shot back in the list.
            val editingShot = editingShotIndex?.let { shots.getOrNull(it) }
            if (editingShot != null) {
                // The draft starts as the stored shot and is rebuilt when a shot with another id
                // opens, so unsaved changes never carry from one shot to another.
                val draft = remember(editingShot.id) { mutableStateOf(editingShot) }
                // Closing the editor only clears the index and leaves shots unchanged. Saving
                // replaces whichever element has the saved shot's id.
                AnalysisShotEditorCard(editingShot, draft, onDismiss = { editingShotIndex = null }) { saved ->
                    shots = shots.map { if (it.id == saved.id) saved else it }
                    editingShotIndex = null
                }
            } else Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("分析结果预览", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "点击任一分镜可修改；保存后进入草稿列表，不会立即替换当前分镜",
                    color = textSecondary,
                    fontSize = 10.sp,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // weight(1f) gives the list the height left after the header and buttons, so the
                // buttons stay visible however many shots there are.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shot ids are the lazy item keys, so they must be unique in the list.
                    items(shots, key = { it.id }) { shot ->
                        ScriptAnalysisShotRow(shot = shot) {
                            // The index is looked up by id at tap time. For ids [3, 7, 9], tapping
                            // #7 stores 1. A missing id gives -1, which takeIf turns into null.
                            editingShotIndex = shots.indexOfFirst { it.id == shot.id }.takeIf { it >= 0 }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                    // Passes the working copy, with every saved edit, to the caller.
                    TextButton(onClick = { onSave(shots) }) { Text("保存") }
                }
            }
        }
    }
}

/**
 * The whole row, including its padding, triggers onEdit. The scene is cut to 18 characters, and
 * dialogue shows only when it is not blank.
 */
@Composable
private fun ScriptAnalysisShotRow(shot: StoryboardShot, onEdit: () -> Unit) {
    Surface(
        color = Color.White.copy(alpha = 0.05f),
        contentColor = textPrimary,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("#${shot.id}", color = accentCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(shot.scene.take(18), color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(shot.visualPrompt, color = textSecondary, fontSize = 10.sp, maxLines = 2)
                if (shot.dialogue.isNotBlank()) Text(shot.dialogue, color = textSecondary, fontSize = 10.sp, maxLines = 1)
            }
            Icon(Icons.Default.Edit, null, tint = textMuted, modifier = Modifier.size(11.dp))
        }
    }
}
