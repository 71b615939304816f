/*
 * Renders the body of the video and audio service settings dialog. Tabs come from
 * MediaApiKind.entries and are selected by position. The caller supplies the matching kind and
 * config list, so the list, empty text and add label all follow that kind. Tapping use writes the
 * new current id to preferences immediately and then reports it upward. Edit and add both set the
 * editor kind before opening the editor, and delete only records a pending request for the caller
 * to confirm.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.R
import com.calsatec.data.PreferencesManager
import com.calsatec.ui.components.clearFocusOnBackgroundTap
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.darkSurface
import com.calsatec.ui.theme.textSecondary

/**
 * The dialog's card: the video/audio tabs, the current tab's services (tap to use one, edit,
 * delete) and the add button. It owns no state; every change goes back through the callbacks.
 */
@Composable
internal fun VideoApiConfigDialogContent(
    focusManager: FocusManager,
    onDismiss: () -> Unit,
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
    showAddDialog: Boolean,
    onShowAddDialogChange: (Boolean) -> Unit,
    editingConfig: MediaApiDraft?,
    onEditingConfigChange: (MediaApiDraft?) -> Unit,
    kind: MediaApiKind,
    configs: List<MediaApiDraft>,
    editorKind: MediaApiKind,
    onEditorKindChange: (MediaApiKind) -> Unit,
    currentId: String?,
    prefsManager: PreferencesManager,
    currentVideoId: String?,
    onCurrentVideoIdChange: (String?) -> Unit,
    currentAudioId: String?,
    onCurrentAudioIdChange: (String?) -> Unit,
    pendingDelete: PendingMediaApiDelete?,
    onPendingDeleteChange: (PendingMediaApiDelete?) -> Unit,
) {
    // The card takes 85% of the available height, and a tap on its background clears text focus
    // through the shared modifier.
    Card(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).clearFocusOnBackgroundTap(focusManager),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = darkBackground2)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("视频与音频服务", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tab counts as selected when its position in the enum's declaration order
                // equals selectedTab, so an out-of-range index highlights no tab.
                MediaApiKind.entries.forEachIndexed { index, tab ->
                    val selected = index == selectedTab
                    Text(
                        tab.tabLabel,
                        color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
                        fontSize = 20.sp,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (selected) accentRed.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f))
                            .clickable { onSelectedTabChange(index) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The placeholder text also takes weight(1f), so the add button stays at the bottom
            // whether or not the list is empty.
            if (configs.isEmpty()) {
                Text("暂无${kind.title}服务，请添加", color = textSecondary, fontSize = 20.sp, modifier = Modifier.weight(1f))
            } else {
                // weight(1f) gives the list the remaining height of the 85% card; the list scrolls
                // while the header and add button stay fixed.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Config ids serve as LazyColumn keys, so they must be unique within the list,
                    // because LazyColumn rejects duplicate keys. When currentId is null, no row
                    // counts as current.
                    items(configs, key = { it.id }) { cfg ->
                        val isCurrent = cfg.id == currentId
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(darkSurface)
                                .border(1.dp, if (isCurrent) accentRed else Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // A blank name falls back to a placeholder so the row never shows
                                // an empty title.
                                Text(cfg.name.ifBlank { "未命名服务" }, color = Color.White, fontSize = 21.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The second line shows the provider's display label followed by
                                // the selected model; the base URL follows on the third line, cut
                                // with an ellipsis when too long.
                                Text("${mediaProviderLabel(cfg.provider)} · ${cfg.selectedModel}", color = textSecondary, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(cfg.baseUrl, color = Color.White.copy(alpha = 0.4f), fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The current service shows a status label in place of the use button,
                            // so it cannot be activated again from here.
                            if (isCurrent) {
                                Text("使用中", color = accentRed, fontSize = 19.sp)
                            } else {
                                TextButton(onClick = {
                                    // As ActivateMediaApiAction: video ids are stored under the motion key.
                                    if (kind == MediaApiKind.VIDEO) {
                                        // Every kind other than VIDEO takes the audio branch.
                                        // Preferences are written before the callback, so the
                                        // stored current id and the caller's state agree once the
                                        // tap is handled.
                                        prefsManager.saveCurrentMotionApiId(cfg.id)
                                        onCurrentVideoIdChange(cfg.id)
                                    } else {
                                        prefsManager.saveCurrentAudioApiId(cfg.id)
                                        onCurrentAudioIdChange(cfg.id)
                                    }
                                }) { Text("使用", color = Color.White, fontSize = 19.sp) }
                            }
                            // The editor kind is set before the config, so the editor opens with
                            // the kind of the tab it was launched from.
                            IconButton(onClick = { onEditorKindChange(kind); onEditingConfigChange(cfg) }, modifier = Modifier.size(36.dp)) {
                                Icon(Icons.Filled.Edit, contentDescription = "编辑", tint = Color.White, modifier = Modifier.size(18.dp))
                            }
                            // Deleting only stores a pending request holding the kind and the
                            // config; nothing is removed until the caller acts on it.
                            IconButton(onClick = { onPendingDeleteChange(PendingMediaApiDelete(kind, cfg)) }, modifier = Modifier.size(36.dp)) {
                                Icon(painter = painterResource(R.drawable.delete), contentDescription = "删除", tint = accentRed, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The add button is always enabled and not loading. It sets the editor kind to the
            // current tab's kind and then asks the caller to show the add editor.
            DarkActionButton(
                onClick = { onEditorKindChange(kind); onShowAddDialogChange(true) },
                enabled = true,
                isLoading = false,
                text = "添加${kind.title}服务"
            )
        }
    }
}
