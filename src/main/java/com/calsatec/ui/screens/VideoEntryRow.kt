/*
 * Lays out one episode entry as a name line over a line of actions. Rename, move and delete only
 * raise callbacks for the caller to handle, while download runs here in the given scope and
 * reports its outcome through onMessage.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One entry of the current episode: its name (tapping it previews the entry, or toggles it in
 * multi-select mode) and its rename, move, download and delete actions. The download reports
 * through onMessage.
 */
@Composable
internal fun VideoEntryRow(
    entry: UnifiedAppApi.RemoteVideoEntry,
    prefsManager: PreferencesManager,
    context: Context,
    scope: CoroutineScope,
    isSelected: Boolean,
    isMultiSelectMode: Boolean,
    onToggleSelect: () -> Unit,
    onPreview: () -> Unit,
    onRenameRequest: () -> Unit,
    onMoveRequest: () -> Unit,
    onMessage: (String) -> Unit,
    onDeleteRequest: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox exists only in multi-select mode, where it and the name both call
            // onToggleSelect.
            if (isMultiSelectMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
            // Weight 1f gives the name the remaining width, so long names are cut with an ellipsis
            // on one line; in multi-select mode a tap toggles selection, so preview can't be
            // reached until the mode ends.
            Text(
                entry.name,
                color = textPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).clickable(onClick = if (isMultiSelectMode) onToggleSelect else onPreview)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onRenameRequest) { Text("重命名", fontSize = 12.sp) }
            TextButton(onClick = onMoveRequest) { Text("移动", fontSize = 12.sp) }
            // The download coroutine belongs to the caller's scope, so it outlives recomposition
            // of this row but is cancelled with that scope; the button is never disabled, so
            // repeated taps start downloads side by side.
            TextButton(onClick = { scope.launch { downloadVideoEntry(prefsManager, entry, context, onMessage) } }) { Text("下载", color = textSecondary, fontSize = 12.sp) }
            TextButton(onClick = onDeleteRequest) { Text("删除", color = accentRed, fontSize = 12.sp) }
        }
    }
}
