/*
 * Shows and edits the user's own image and chat service configs in a full-width dialog. All dialog
 * state lives in remembered MutableStates seeded once from PreferencesManager, and the list,
 * editor and delete action are handed those same states. The selected tab fixes the type ("image"
 * or "chat") shown in the list. A non-null editingConfig or a true showAdd opens the shared
 * add/edit dialog, and a non-null pendingDeleteConfig opens the delete confirmation. Saving writes
 * the merged list both to state and to prefsManager, so the screen and storage stay in step.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.Job

/**
 * 图片与对话服务: the user's own image and chat API configs (ApiConfigList), the add/edit dialog
 * (AddApiDialogContent) and the delete confirmation (DeleteApiConfigAction).
 */
@Composable
internal fun ApiConfigDialog(prefsManager: PreferencesManager, onDismiss: () -> Unit) {
    val selectedTab = remember { mutableIntStateOf(0) }
    // Read from preferences only on first composition; after that this state is the working copy,
    // and each save writes it back explicitly.
    val apiConfigs = remember { mutableStateOf(prefsManager.getApiConfigs()) }
    // The current image and chat ids are kept beside the list so the list and the delete action
    // can read and change them.
    val currentImageApiId = remember { mutableStateOf(prefsManager.getCurrentImageApiId()) }
    val currentChatApiId = remember { mutableStateOf(prefsManager.getCurrentChatApiId()) }
    // Non-null opens the editor in edit mode for this config; the list receives this state to set
    // it.
    val editingConfig = remember { mutableStateOf<ApiConfig?>(null) }
    // Non-null shows the delete confirmation at the bottom of this function.
    val pendingDeleteConfig = remember { mutableStateOf<ApiConfig?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    val currentType = if (selectedTab.intValue == 0) "image" else "chat"
    // Turning off the platform default width lets the surface size itself to 94% of the width and
    // 88% of the height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(20.dp), color = darkBackground2, modifier = Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.88f)) {
            Column(Modifier.padding(16.dp)) {
                Row {
                    Text("云端服务管理", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("图片服务", "对话服务").forEachIndexed { index, label ->
                        TextButton(onClick = ApiConfigDialogSelectTab(index, selectedTab)) {
                            Text(label, color = if (selectedTab.intValue == index) accentGreen else textSecondary)
                        }
                    }
                }
                // Server-managed configs come from the backend's model lists and are replaced on each
                // refresh; this dialog lists the user's own.
                val filteredConfigs = apiConfigs.value.filter { it.type == currentType && !it.serverManaged }
                // The empty hint sits above the LazyColumn, which still takes the remaining weight
                // while empty.
                if (filteredConfigs.isEmpty()) Text("暂无服务，请添加", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // ApiConfigList returns a LazyListScope extension, so it is invoked with this
                    // scope as its receiver.
                    ApiConfigList(filteredConfigs, currentType, prefsManager, currentImageApiId, currentChatApiId, editingConfig, pendingDeleteConfig)(this)
                }
                // Add mode leaves editingConfig null, which is how the editor tells a new config
                // from an edit.
                Button(onClick = { showAdd.value = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = accentGreen)) { Text("添加服务") }
            }
        }
    }
    // Copied to a local so the null check below smart-casts and the key below uses the value of
    // this composition.
    val existing = editingConfig.value
    // Both modes share one dialog; existing is null in add mode and carries the config in edit
    // mode.
    if (showAdd.value || existing != null) {
        // Clearing both flags is needed, since either one alone would keep the dialog open.
        val close = { showAdd.value = false; editingConfig.value = null }
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The remembered field states below take their initial values only once per key.
            // Keying on the id resets them when a different config is opened: editing A, closing,
            // then editing B shows B's values, not A's.
            key(existing?.id) {
                // Scoped to this keyed group, so its jobs are cancelled when the editor leaves
                // composition or the key changes.
                val scope = rememberCoroutineScope()
                // A new config takes the current tab's type and the "chat" protocol, and every
                // text field starts empty. The trailing lambda is the save handler, and the
                // trailing () invokes the content lambda that AddApiDialogContent returns.
                AddApiDialogContent(
                    LocalFocusManager.current, existing, existing?.type ?: currentType,
                    remember { mutableStateOf(existing?.name.orEmpty()) },
                    remember { mutableStateOf(existing?.baseUrl.orEmpty()) },
                    remember { mutableStateOf(existing?.apiKey.orEmpty()) },
                    remember { mutableStateOf(existing?.protocol ?: "chat") },
                    remember { mutableStateOf(false) }, scope, remember { mutableStateOf(false) }, remember { mutableStateOf("") },
                    remember { mutableStateOf<Job?>(null) }, remember { mutableStateOf("") }, prefsManager,
                    remember { mutableStateOf(existing?.modelList.orEmpty()) },
                    remember { mutableStateOf(existing?.modelDetails.orEmpty()) },
                    remember { mutableStateOf(emptyList<DiscoveredModelInfo>()) },
                    remember { mutableStateOf(existing?.selectedModel.orEmpty()) },
                    LocalContext.current, remember { mutableStateOf("") }, remember { mutableStateOf("") },
                    remember { mutableStateOf<DiscoveredModelInfo?>(null) },
                    close,
                ) { config ->
                    // A saved config replaces the one with its id, or joins the list.
                    val updated = apiConfigs.value.filterNot { it.id == config.id } + config
                    // State is updated before persisting so the list redraws with the saved entry
                    // in the same pass.
                    apiConfigs.value = updated
                    prefsManager.saveApiConfigs(updated)
                    close()
                }()
            }
        }
    }
    // Drawn after the other dialogs so the confirmation appears on top of them.
    pendingDeleteConfig.value?.let { config ->
        AlertDialog(
            onDismissRequest = { pendingDeleteConfig.value = null },
            containerColor = darkBackground2,
            title = { Text("删除服务", color = textPrimary) },
            text = { Text("确定删除「${config.name}」吗？", color = textSecondary) },
            confirmButton = { TextButton(onClick = DeleteApiConfigAction(prefsManager, config, apiConfigs, currentImageApiId, currentChatApiId, pendingDeleteConfig)) { Text("删除", color = accentRed) } },
            dismissButton = { TextButton(onClick = { pendingDeleteConfig.value = null }) { Text("取消") } },
        )
    }
}
