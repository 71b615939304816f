/*
 * Renders the body of a per-conversation chat settings dialog, in one of two modes chosen by the
 * `picker` state. When `picker` is blank it shows the settings form: chat model, reasoning level,
 * tool switch, default image and video models, and long-term rules. When `picker` holds "chat",
 * "image" or "video" it shows a searchable, group-filtered model list that writes the chosen id
 * back into the matching state. Every piece of state is a `MutableState` passed in by the caller,
 * so the caller owns the state and its lifetime. Save writes three values to `PreferencesManager`,
 * then calls `onSave` and, optionally, `onSetDefault`; retry buttons reload the catalog on
 * `scope`.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.PublicModelGroup
import com.calsatec.data.UnifiedPublicModel
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.components.ModelPickerToolbar
import com.calsatec.ui.components.rememberModelPickerListState
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the caller-owned dialog state together with the callbacks, so a single composable call can
 * draw either mode. `models` and `model` feed the chat list, `catalog` feeds the image and video
 * lists, and `chatGroups` maps a model id to its group for the group filter. `loading` and `error`
 * describe the most recent catalog load.
 */
private class GroupedChatModelSettingsContent(
    private val picker: MutableState<String>,
    private val models: List<String>,
    private val search: MutableState<String>,
    private val selectedGroup: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val modelPrices: Map<String, String>,
    private val image: MutableState<String>,
    private val video: MutableState<String>,
    private val rules: MutableState<String>,
    private val model: MutableState<String>,
    private val levels: List<String>,
    private val reasoning: MutableState<String>,
    private val tools: MutableState<Boolean>,
    private val catalog: MutableState<List<UnifiedPublicModel>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val onSetDefault: (String) -> Unit,
    private val onSave: (String, String, String, Boolean) -> Unit,
    private val makeDefault: MutableState<Boolean>,
    private val chatGroups: Map<String, PublicModelGroup>,
) {
    /**
     * Declared as `operator fun invoke` so an instance can be called like a composable function,
     * e.g. `GroupedChatModelSettingsContent(...)()`.
     */
    @Composable
    operator fun invoke() {
        // The form uses 16dp of padding and the picker uses 12dp, so the padding changes size
        // whenever the mode changes.
        Column(Modifier.padding(if (picker.value.isBlank()) 16.dp else 12.dp)) {
            Row(
                Modifier
                    .then(
                        if (picker.value.isNotBlank()) {
                            // Only picker mode gets the tinted rounded header, with a left inset
                            // and no right inset so the close button sits flush against the edge.
                            Modifier
                                .background(ModelPickerColors.header, RoundedCornerShape(6.dp))
                                .padding(start = 7.dp, top = 4.dp, end = 0.dp, bottom = 4.dp)
                        } else {
                            Modifier
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (picker.value.isNotBlank()) {
                    // The back arrow only clears `picker`, which returns to the form. It leaves
                    // `search` and `selectedGroup` as they are; the rows that open the picker
                    // reset those values on entry.
                    IconButton(onClick = { picker.value = "" }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = textPrimary)
                    }
                }
                // Chooses the title from `picker`. Any non-blank value other than "chat" or
                // "image" falls through to the video title.
                Text(
                    when {
                        picker.value.isBlank() -> "对话模型设置"
                        picker.value == "chat" -> "选择对话模型"
                        picker.value == "image" -> "选择默认生图模型"
                        else -> "选择默认视频模型"
                    },
                    Modifier.weight(1f),
                    color = if (picker.value.isBlank()) textPrimary else ModelPickerColors.accent,
                    fontSize = if (picker.value.isBlank()) 18.sp else 17.sp,
                    fontWeight = if (picker.value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                )
                // The close button calls `onDismiss` in both modes and saves nothing.
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = textPrimary) }
            }
            if (picker.value.isBlank()) Divider(color = cardBorder)
            if (picker.value.isBlank()) {
                // `weight(1f, fill = false)` lets the form shrink and scroll inside a
                // height-limited dialog, which keeps the divider and button row below it on
                // screen.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    Spacer(Modifier.height(16.dp))
                    Text("当前对话", color = textTertiary, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    ModelSettingRow(
                        "对话模型",
                        model.value,
                        Icons.Default.ChatBubbleOutline,
                    ) {
                        // Opening the chat picker clears the search text but keeps
                        // `selectedGroup`. The image and video rows reset both values.
                        search.value = ""
                        picker.value = "chat"
                    }
                    // A price line appears only when `modelPrices` has a non-blank entry for the
                    // current model id. A missing key and a blank value both show nothing.
                    modelPrices[model.value].orEmpty().takeIf { it.isNotBlank() }?.let {
                        Text(
                            it,
                            Modifier.padding(top = 6.dp),
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    Text(
                        "推理强度",
                        Modifier.padding(top = 14.dp),
                        color = textPrimary,
                        fontSize = 13.sp,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Draws one equally weighted chip per entry in `levels`, and the chip
                        // matching `reasoning` is shown as selected. "none" gets a fixed label;
                        // every other level has its first character upper-cased, e.g. "medium"
                        // becomes "Medium".
                        levels.forEach {
                            FilterChip(
                                selected = reasoning.value == it,
                                onClick = { reasoning.value = it },
                                label = { Text(if (it == "none") "关闭" else it.replaceFirstChar { ch -> ch.uppercase() }, maxLines = 1) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    Divider(
                        Modifier.padding(vertical = 14.dp),
                        color = cardBorder,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "允许调用 App 功能",
                            Modifier.weight(1f),
                            color = textPrimary,
                            fontSize = 14.sp,
                        )
                        // The switch only changes `tools` in memory. Nothing is written until
                        // Save.
                        Switch(checked = tools.value, onCheckedChange = { tools.value = it })
                    }
                    Spacer(Modifier.height(8.dp))
                    // Passes `tools.value` as `enabled`, so the default-model rows follow the tool
                    // switch. The displayed name comes from `modelName`, given the catalog, the
                    // loading flag and the stored id.
                    ModelSettingRow(
                        "默认生图模型",
                        modelName(catalog.value, loading.value, image.value),
                        Icons.Default.Image,
                        enabled = tools.value,
                    ) {
                        // Resets the search text and the group filter, then switches to image
                        // picker mode.
                        search.value = ""
                        selectedGroup.value = null
                        picker.value = "image"
                    }
                    // Sets the slot to the blank id, the same id as the first entry in the image
                    // and video picker lists. The button is hidden once the id is already blank.
                    if (image.value.isNotBlank()) {
                        TextButton({ image.value = "" }) { Text("不设置") }
                    }
                    Spacer(Modifier.height(10.dp))
                    ModelSettingRow(
                        "默认视频模型",
                        modelName(catalog.value, loading.value, video.value),
                        Icons.Default.Videocam,
                        enabled = tools.value,
                    ) {
                        // Same entry steps as the image row, but for the video slot.
                        search.value = ""
                        selectedGroup.value = null
                        picker.value = "video"
                    }
                    if (video.value.isNotBlank()) {
                        TextButton({ video.value = "" }) { Text("不设置") }
                    }
                    // The error row appears only while `error` is non-blank, and its retry button
                    // sits beside the message.
                    if (error.value.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                error.value,
                                Modifier.weight(1f),
                                color = accentRed,
                                fontSize = 12.sp,
                            )
                            TextButton({
                                // Retry runs on `scope`. It sets `loading`, clears `error`, awaits
                                // `loadCatalog`, then clears `loading`. On failure it stores the
                                // exception message (or a fixed fallback when the message is null)
                                // and replaces the catalog with an empty list.
                                scope.launch {
                                    loading.value = true
                                    error.value = ""
                                    catalog.value = loadCatalog(prefsManager)
                                        .onFailure {
                                            error.value = it.message ?: "模型列表加载失败"
                                        }
                                        .getOrDefault(emptyList())
                                    loading.value = false
                                }
                            }) { Text("重试") }
                        }
                    }
                    Divider(
                        Modifier.padding(vertical = 16.dp),
                        color = cardBorder,
                    )
                    Text(
                        "当前对话长期规则",
                        color = textPrimary,
                        fontSize = 14.sp,
                    )
                    // The rules field is capped between 100dp and 160dp in height, so long text
                    // scrolls inside the field instead of growing the form.
                    OutlinedTextField(
                        value = rules.value,
                        onValueChange = { rules.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .heightIn(min = 100.dp, max = 160.dp),
                        textStyle = LocalTextStyle.current.copy(
                            color = textPrimary,
                            fontSize = 14.sp,
                        ),
                        placeholder = {
                            Text(
                                "例如：回答时先给结论、少用表情、默认使用中文",
                                color = textTertiary,
                            )
                        },
                        shape = RoundedCornerShape(8.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Divider(color = cardBorder)
                // The footer sits outside the scrolling column, so Close and Save stay visible
                // however long the form is.
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onDismiss) { Text("关闭") }
                    Button(
                        {
                            // The rules, the reasoning level and the tool flag are written to
                            // preferences directly here, before `onSave` runs.
                            prefsManager.chatSystemPrompt = rules.value
                            prefsManager.reasoningEffort = reasoning.value
                            // Stored as true only when tools are on and at least one default media
                            // model is set. For example, tools on with both image and video blank
                            // stores false, and `onSave` gets that same computed value.
                            prefsManager.isToolsEnabled =
                                tools.value && (image.value.isNotBlank() || video.value.isNotBlank())
                            onSave(
                                image.value,
                                video.value,
                                rules.value.trim(),
                                tools.value && (image.value.isNotBlank() || video.value.isNotBlank()),
                            )
                            // Runs after `onSave`, and only when the "set as default" checkbox in
                            // the chat picker was ticked. The Save button stays disabled while no
                            // chat model is chosen.
                            if (makeDefault.value) onSetDefault(model.value)
                        },
                        enabled = model.value.isNotBlank(),
                        shape = RoundedCornerShape(8.dp),
                    ) { Text("保存") }
                }
            } else {
                // Picker mode: pick the model for the slot named by picker ("chat", "image" or "video")
                val visibleChatModels = (models + model.value).filter { it.isNotBlank() }
                // Builds the group chips from the visible chat models in every picker mode. A
                // model found in `chatGroups` yields that group's id and name; any other model
                // yields a blank id with a fixed name. `distinctBy` on the id leaves one chip per
                // group.
                val groups = visibleChatModels.map {
                    chatGroups[it]?.let { group -> group.id to group.name }
                        ?: ("" to "其他模型")
                }.distinctBy { it.first }
                // The toolbar shows the search field and group chips and writes straight back to
                // `search` and `selectedGroup`.
                ModelPickerToolbar(search.value, { search.value = it }, groups, selectedGroup.value, { selectedGroup.value = it })
                // The "make default" checkbox appears only for the chat slot, because only the
                // chat model feeds `onSetDefault`.
                if (picker.value == "chat") Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(makeDefault.value, { makeDefault.value = it })
                    Text("设为默认对话模型", color = textPrimary, fontSize = 13.sp)
                }
                // The progress bar appears only for image and video, which are the only lists
                // built from `catalog`.
                if (loading.value && picker.value != "chat") LinearProgressIndicator(Modifier.fillMaxWidth())
                // Each item is an (id, label) pair. Chat items combine `models` with the current
                // model (so a current model missing from `models` still appears), remove
                // duplicates and blanks, and use the id as its own label. Image and video items
                // start with a blank-id entry, followed by the catalog entries whose `kind` equals
                // the picker value.
                val displayItems = if (picker.value == "chat") {
                    (models + model.value)
                        .distinct()
                        .filter { it.isNotBlank() }
                        .map { it to it }
                } else {
                    listOf("" to "自动选择") + catalog.value
                        .filter { it.kind == picker.value }
                        .map { it.id to it.displayName }
                }
                // Keeps items whose label contains the trimmed search text, ignoring case, so an
                // empty search keeps everything. A null group keeps all items. Otherwise the
                // item's group id, or blank when `chatGroups` has no entry for it, must equal
                // `selectedGroup`; for example, "" keeps only ungrouped items.
                val filtered = displayItems.filter {
                    it.second.contains(search.value.trim(), true) &&
                        (selectedGroup.value == null || chatGroups[it.first]?.id.orEmpty() == selectedGroup.value)
                }
                // The list state receives the filtered ids together with the id currently stored
                // for the active slot.
                val pickerListState = rememberModelPickerListState(
                    filtered.map { it.first },
                    when (picker.value) {
                        "chat" -> model.value
                        "image" -> image.value
                        else -> video.value
                    },
                )
                // `weight(1f)` lets the list take the dialog's remaining height, with the toolbar
                // and checkbox above it.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f)
                        .background(ModelPickerColors.list, RoundedCornerShape(6.dp)),
                    state = pickerListState,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The placeholder fills the list when the filters leave nothing. It also
                    // appears during a catalog load, since image and video lists then contain no
                    // catalog entries.
                    if (filtered.isEmpty()) item {
                        Text(
                            "当前没有可用模型",
                            Modifier.fillMaxWidth().padding(18.dp),
                            textAlign = TextAlign.Center,
                            color = textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                    // Lazy keys must be unique within the list, and the blank id is keyed as
                    // "__auto__". The single `contentType` lets every card share recycled layouts.
                    items(
                        filtered,
                        key = { it.first.ifBlank { "__auto__" } },
                        contentType = { "model-pick-card" },
                    ) { item ->
                        val selected = item.first == when (picker.value) {
                            "chat" -> model.value
                            "image" -> image.value
                            else -> video.value
                        }
                        // The second line shows the id, or repeats the label for the blank-id
                        // entry, which has no id to show.
                        val modelId = item.first.ifBlank { item.second }
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 42.dp)
                                .then(
                                    if (selected) {
                                        // The selected card gets an extra rounded background on
                                        // top of the transparent `Surface`.
                                        Modifier.background(
                                            ModelPickerColors.selectedItem,
                                            RoundedCornerShape(7.dp),
                                        )
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable {
                                    // The click writes the id into the active slot. Image and
                                    // video then return to the form at once. Chat stays open, so
                                    // the default checkbox can still be changed, and the user
                                    // leaves with the back arrow.
                                    when (picker.value) {
                                        "chat" -> model.value = item.first
                                        "image" -> image.value = item.first
                                        else -> video.value = item.first
                                    }
                                    if (picker.value != "chat") picker.value = ""
                                }
                                .padding(8.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = Color.Transparent,
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        item.second,
                                        color = if (selected) ModelPickerColors.accent else textPrimary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                    )
                                    Text(
                                        modelId,
                                        Modifier.padding(top = 2.dp),
                                        color = textSecondary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            fontFamily = FontFamily.Monospace,
                                        ),
                                    )
                                    // Prices are looked up by id, with the same blank-hiding rule
                                    // as the form's price line.
                                    modelPrices[item.first].orEmpty().takeIf { it.isNotBlank() }?.let {
                                        Text(
                                            it,
                                            Modifier.padding(top = 3.dp),
                                            color = textSecondary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontFamily = FontFamily.Monospace,
                                            ),
                                        )
                                    }
                                }
                                // The selected card also gets a text marker on the right, in
                                // addition to its highlight colour.
                                if (selected) {
                                    Text(
                                        "当前",
                                        Modifier.padding(start = 10.dp, top = 1.dp),
                                        color = ModelPickerColors.activeLabel,
                                        fontSize = 14.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                // The reload button appears only for image and video while `error` is set. It
                // repeats the form's retry sequence, and a failure again empties the catalog.
                if (error.value.isNotBlank() && picker.value != "chat") TextButton({
                    scope.launch {
                        loading.value = true
                        error.value = ""
                        catalog.value = loadCatalog(prefsManager)
                            .onFailure {
                                error.value = it.message ?: "模型列表加载失败"
                            }
                            .getOrDefault(emptyList())
                        loading.value = false
                    }
                }) { Text("重新加载列表") }
            }
        }
    }
}
