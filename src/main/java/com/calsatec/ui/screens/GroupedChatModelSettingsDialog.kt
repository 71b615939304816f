/*
 * Shows a settings dialog where the user picks the chat model, the chat's image and video
 * generation models and a reasoning or response level, plus a long-term prompt and a local-tools
 * switch for built-in APIs. All edits live in remembered state declared before a `when` on
 * activePicker. The values "image" and "video" return early and compose a separate picker dialog
 * in place of this one, while "chat" opens a picker inline in the scrolling body. A combined
 * catalog of chat, image and video models is loaded on entry and is used only to turn stored ids
 * into display names. Save applies the default-model choice, stores and syncs the two generation
 * models, and then hands the chat settings to onSave.
 */
package com.calsatec.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calsatec.data.ModelGroupCatalog
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.UnifiedModelCatalog
import com.calsatec.data.UnifiedPublicModel
import com.calsatec.ui.components.ModelPickerColors
import com.calsatec.ui.theme.backgroundCard
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each parameter is only a starting value: the dialog copies it into local state on first
 * composition and reports edits only through onSave and onSetDefault. allowedReasoningLevels
 * filters the built-in levels, modelPrices is passed to the public group list, and onDismiss runs
 * from Cancel or from a dismiss request while no picker is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupedChatModelSettingsDialog(
    prefsManager: PreferencesManager,
    apiName: String,
    models: List<String>,
    selectedModel: String,
    reasoningLevel: String,
    isBuiltIn: Boolean,
    allowedReasoningLevels: List<String>,
    billingHint: String,
    modelPrices: Map<String, String>,
    defaultModel: String?,
    onSetDefault: (String) -> Unit,
    systemPrompt: String,
    appToolsEnabled: Boolean,
    onDismiss: () -> Unit,
    onSave: (model: String, reasoningLevel: String, systemPrompt: String, appToolsEnabled: Boolean) -> Unit
) {
    // These holders are declared above the early returns below, so their values survive while an
    // image or video picker replaces the dialog and are still there when activePicker goes back to
    // "".
    var chatModel by remember { mutableStateOf(selectedModel) }
    // The image and video models start from the stored generation models, not from the parameters,
    // and are written back only by Save.
    var imageModel by remember { mutableStateOf(prefsManager.getChatGenerationModel("image")) }
    var videoModel by remember { mutableStateOf(prefsManager.getChatGenerationModel("video")) }
    // Kept as a MutableState object as well as a delegate because the level chips hand the holder
    // itself to SelectReasoningLevel.
    val reasoningState = remember { mutableStateOf(reasoningLevel) }
    val reasoning by reasoningState
    var enabledTools by remember { mutableStateOf(appToolsEnabled) }
    var prompt by remember { mutableStateOf(systemPrompt) }
    // The rows below set it to "chat", "image" or "video"; the last two make this composable
    // return before the settings dialog is built.
    var activePicker by remember { mutableStateOf("") } // 当前打开的选择器，空字符串表示未打开
    var modelQuery by remember { mutableStateOf("") }
    // Keyed on activePicker, so opening, switching or closing a picker drops the expanded group
    // and the chat picker reopens at the group list.
    var expandedGroup by remember(activePicker) { mutableStateOf<String?>(null) }
    // Read again on every recomposition rather than remembered.
    val chatGroups = ModelGroupCatalog.read(prefsManager, "chat")
    // The catalog, loading and error values are held as state objects so loadCatalog can write
    // through them while the delegates below read them.
    val catalogState = remember { mutableStateOf<List<UnifiedPublicModel>>(emptyList()) }
    var catalog by catalogState
    val catalogLoadingState = remember { mutableStateOf(false) }
    var catalogLoading by catalogLoadingState
    var videoApis by remember { mutableStateOf(prefsManager.getMotionApiConfigs()) }
    val catalogErrorState = remember { mutableStateOf("") }
    var catalogError by catalogErrorState
    // Computed once from the first chatModel; picking another chat model later does not change the
    // switch, which keeps whatever the user last set.
    var isDefault by remember { mutableStateOf(chatModel == defaultModel) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // "auto" is always kept and the order comes from the literal list, e.g. allowed ["high",
    // "low"] gives ["auto", "low", "high"]; allowed entries missing from the literal list are
    // ignored.
    val reasoningOptions = listOf("auto", "low", "medium", "high", "xhigh").filter { it == "auto" || allowedReasoningLevels.contains(it) }
    val serverReasoningLevels = listOf("default", "light", "medium", "high", "very_high")
    // The chosen list does not reset reasoning, so a starting value that is not in it leaves every
    // chip unselected.
    val levels = if (isBuiltIn) reasoningOptions else serverReasoningLevels

    // The Unit key runs this once each time the composable enters composition; it uses the
    // overload that takes state holders.
    LaunchedEffect(Unit) { loadCatalog(prefsManager, catalogLoadingState, catalogErrorState, catalogState) }
    // Runs whenever activePicker changes but acts only on "video": after
    // RemoteVideoModels.refresh, the configs are read again so the picker is rebuilt from the new
    // videoApis.
    LaunchedEffect(activePicker) { if (activePicker == "video") { RemoteVideoModels.refresh(prefsManager); videoApis = prefsManager.getMotionApiConfigs() } }

    when (activePicker) {
        "video" -> {
            // Only serverManaged configs are listed, while the current selection is searched among
            // all configs, so a selected config can be passed in even when it is not listed.
            val manualVideoPickerApis = videoApis.filter { it.serverManaged }
            val selectedKey = videoModel
            // videoModel may hold either a billing key or a config id, so both are matched.
            val selectedManualApi = videoApis.firstOrNull { it.billingModelKey == selectedKey || it.id == selectedKey }
            // A pick stores the config's billingModelKey, or its id when the key is blank, and
            // closes the picker; the callback's second argument is ignored.
            VideoModelPickerDialog(
                manualVideoPickerApis,
                selectedManualApi,
                prefsManager,
                { activePicker = "" },
                { api, _ -> videoModel = api.billingModelKey.ifBlank { api.id }; activePicker = "" }
            )
            // Returning skips the settings dialog for this composition; once the picker sets
            // activePicker to "", the next recomposition builds the settings dialog again.
            return
        }
        "image" -> {
            // The current image model is matched against the image configs by billing key or id,
            // as for video.
            val selectedImageApi = prefsManager.getImageApiConfigs().firstOrNull { it.billingModelKey == imageModel || it.id == imageModel }
            fun selectImage(apiId: String) {
                // A config with id "a1" and billingModelKey "img-x" stores "img-x"; a blank key
                // stores "a1"; a null key or an unmatched apiId stores apiId itself.
                imageModel = prefsManager.getImageApiConfigs().firstOrNull { it.id == apiId }?.let { api -> api.billingModelKey?.ifBlank { api.id } } ?: apiId
                activePicker = ""
            }
            // Both selection callbacks go to selectImage and drop their second argument, so only
            // the chosen API is kept; with no matching config, empty strings and null are passed
            // as the current selection.
            ModelPickerDialog(
                prefsManager,
                selectedImageApi?.id.orEmpty(),
                selectedImageApi?.selectedModel.orEmpty(),
                selectedImageApi?.let { it.id to it.selectedModel },
                { apiId, _ -> selectImage(apiId) },
                { apiId, _ -> selectImage(apiId) },
                { activePicker = "" }
            )
            return
        }
    }

    // From the assignments shown, activePicker can only be "" or "chat" at this point, so
    // pickerOpen means the inline chat picker is showing.
    val pickerOpen = activePicker.isNotBlank()
    // A back press or outside tap first closes an open picker, and only a second one dismisses the
    // whole dialog.
    val dismissPicker: () -> Unit = { if (activePicker.isNotBlank()) activePicker = "" else onDismiss() }
    Dialog(
        onDismissRequest = dismissPicker,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // With a picker open the surface takes 92% of the width and 90% of the height, with
        // rounder corners and the picker colour; otherwise it takes 94% of the width and at most
        // 700dp of height. imePadding moves it above the keyboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth(if (pickerOpen) 0.92f else 0.94f)
                .then(if (pickerOpen) Modifier.fillMaxHeight(0.9f) else Modifier.heightIn(max = 700.dp))
                .imePadding(),
            shape = if (pickerOpen) RoundedCornerShape(16.dp) else RoundedCornerShape(8.dp),
            color = if (pickerOpen) ModelPickerColors.Surface else backgroundCard,
            tonalElevation = 0.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (pickerOpen) 12.dp else 20.dp)
            ) {
                Text(
                    "模型设置",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(modifier = Modifier.height(12.dp))
                // weight(1f) gives the scrolling body only the space left after the title and the
                // bottom rows, so the default switch and the buttons stay visible however long the
                // body grows.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // chatModel "image" marks image-generation mode: the row is disabled, and its
                    // click also sets activePicker to "" in that case.
                    ModelSettingRow("对话模型", modelName(catalog, { catalogLoading }, chatModel), Icons.AutoMirrored.Filled.Chat, chatModel != "image") {
                        activePicker = if (chatModel == "image") "" else "chat"
                    }
                    // The image and video rows look up their stored values by id in the same
                    // combined catalog as the chat row.
                    ModelSettingRow("图片模型", modelName(catalog, { catalogLoading }, imageModel), Icons.Default.Image) {
                        activePicker = "image"
                    }
                    ModelSettingRow("视频模型", modelName(catalog, { catalogLoading }, videoModel), Icons.Default.Movie) {
                        activePicker = "video"
                    }

                    if (chatModel == "image") {
                        Text(
                            "默认模型已切换为生图模式，点击设置按钮后会自动带出上次选择的生图模型参数。",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    // This compares against the exact text modelName returns for an unknown id
                    // after loading ends, so the two strings must change together.
                    if (modelName(catalog, { catalogLoading }, chatModel) == "原模型不可用，请重新选择") {
                        Text("当前对话模型不存在，请重新选择或恢复默认模型", color = Color(0xFFC2410C), fontSize = 12.sp)
                    }

                    if (chatModel != "image") {
                        // The chat picker is drawn inside the scrolling body, shows only while
                        // activePicker is "chat", and is not composed at all in image mode.
                        AnimatedVisibility(activePicker == "chat") {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(ModelPickerColors.Surface)
                                    .padding(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Reset clears both the query and the expanded group, which
                                // returns the picker to the top-level group list.
                                ModelPickerBackSearchRow(
                                    query = modelQuery,
                                    onQueryChange = { modelQuery = it },
                                    onReset = { modelQuery = ""; expandedGroup = null }
                                )
                                // A non-blank query searches the models list; otherwise an
                                // expanded group shows its items from chatGroups; otherwise the
                                // public group list is shown with prices.
                                if (modelQuery.isNotBlank()) {
                                    // Picking changes only chatModel, while onSetDefault reaches
                                    // the caller at once, apart from the default switch that Save
                                    // applies.
                                    ModelPickerGroupsList(query = modelQuery, models = models, selectedModel = chatModel, onSelectModel = { chatModel = it }, onSetDefault = { onSetDefault(it) })
                                } else if (expandedGroup != null) {
                                    val currentExpandedGroup = expandedGroup
                                    val items = currentExpandedGroup?.let { chatGroups[it] }
                                    // A blank group name from onExpandGroup becomes null and
                                    // returns to the group list; items is null when the group is
                                    // not in chatGroups.
                                    ModelPickerGroupsList(query = modelQuery, models = emptyList(), selectedModel = chatModel, items = currentExpandedGroup to items, onExpandGroup = { group -> expandedGroup = group.takeIf { it.isNotBlank() } }, onSelectModel = { chatModel = it }, onSetDefault = { onSetDefault(it) })
                                } else {
                                    ModelPickerSectionHeader("公共模型")
                                    // Picking from the group list also sets activePicker to
                                    // "chat", which keeps the inline picker open.
                                    ModelPickerGroupsList(query = "", models = emptyList(), groups = chatGroups, prices = modelPrices, selectedModel = chatModel, onExpandGroup = { group -> expandedGroup = group.takeIf { it.isNotBlank() } }, onSelectModel = { chatModel = it; activePicker = "chat" }, onSetDefault = { onSetDefault(it) })
                                }
                            }
                        }
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = if (isBuiltIn) "推理等级" else "响应级别",
                            color = textPrimary,
                            fontWeight = FontWeight.Medium,
                            fontSize = 14.sp
                        )
                        Text(
                            text = if (isBuiltIn) "控制思考深度，越高越慢越耗" else "控制回复详略，越高越详细，与预估定价一致",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A chip is highlighted only when reasoning equals its level string
                            // exactly.
                            levels.forEach { level ->
                                val selected = reasoning == level
                                // SelectReasoningLevel receives the level and the same holder that
                                // reasoning reads, and its result serves as the click handler.
                                Surface(
                                    onClick = SelectReasoningLevel(level, reasoningState),
                                    shape = RoundedCornerShape(8.dp),
                                    color = if (selected) cardBackground else backgroundCard,
                                    tonalElevation = 0.dp,
                                    shadowElevation = 0.dp
                                ) {
                                    // "medium" and "high" appear in both level lists, so isBuiltIn
                                    // picks their label; any level not named here is shown as its
                                    // raw value.
                                    Text(
                                        text = when (level) {
                                            "auto" -> "自动"
                                            "low" -> if (isBuiltIn) "低" else "精简"
                                            "medium" -> if (isBuiltIn) "中" else "平衡"
                                            "high" -> if (isBuiltIn) "高" else "完整"
                                            "xhigh" -> "极高"
                                            "default" -> "默认"
                                            "light" -> "轻量"
                                            "very_high" -> "深度"
                                            else -> level
                                        },
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                        color = textPrimary,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                        // Only built-in APIs can edit the prompt and the tools switch; otherwise
                        // the starting systemPrompt and appToolsEnabled are passed back to onSave
                        // unchanged.
                        if (isBuiltIn) {
                            OutlinedTextField(
                                value = prompt,
                                onValueChange = { prompt = it },
                                label = { Text("长期规则") },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 3,
                                maxLines = 6
                            )

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text("允许本地工具", color = textPrimary, fontSize = 14.sp)
                                Switch(checked = enabledTools, onCheckedChange = { enabledTools = it })
                            }
                            Text(
                                "发布包内置官方工具，无需配置 Key；关闭后网络搜索和汇率需求只按普通对话处理。",
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }

                    // While loading, ids missing from the catalog are shown as "加载中…" instead of
                    // the unavailable message.
                    if (catalogLoading) Text("部分模型加载中…", color = textSecondary, fontSize = 12.sp)
                    if (catalogError.isNotBlank()) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(catalogError, color = Color(0xFFDC2626), fontSize = 12.sp)
                            // The reload uses the same state holders, so it clears the error and
                            // then replaces the catalog shown above.
                            TextButton(onClick = CatalogLoader(scope, prefsManager, catalogLoadingState, catalogErrorState, catalogState)) { Text("重新加载") }
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                }

                // The switch is disabled in image mode but keeps any earlier value, and it has
                // effect only when Save is pressed.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(if (isDefault) "已是默认模型" else "设为默认模型", color = textPrimary, fontWeight = FontWeight.Medium)
                    Switch(
                        checked = isDefault,
                        onCheckedChange = { isDefault = it },
                        enabled = chatModel != "image"
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                        Text("取消", color = textSecondary)
                    }
                    // Cancel and Save share the row equally, and only Save commits: it calls
                    // onSetDefault, then writes and syncs the generation models, and then calls
                    // onSave.
                    Button(
                        onClick = {
                            if (isDefault) onSetDefault(chatModel)
                            // The image and video models are the account's generation defaults:
                            // stored here and synced; the sync's pending change is written before
                            // the dialog closes, so a later sync sends it if this one is cut off.
                            prefsManager.saveChatGenerationModels(imageModel, videoModel)
                            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                // CoroutineStart.UNDISPATCHED runs this body at once inside the
                                // click handler, up to its first suspension, before onSave is
                                // called; the JSON carries both stored values under the two keys.
                                saveGenerationDefaults(prefsManager, JSONObject().put("default_image_model_id", imageModel).put("default_video_model_id", videoModel), context)
                            }
                            onSave(chatModel, reasoning, prompt, enabledTools)
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = purple700, contentColor = Color.White)
                    ) { Text("保存") }
                }
            }
        }
    }
}

/**
 * Chat, image and video are fetched one after the other (the chat row names its model from the
 * catalog too). A failure in one keeps the others' results. For example, image failing while chat
 * and video return 3 models gives a 3-item catalog plus the error text.
 */
internal suspend fun loadCatalog(
    prefsManager: PreferencesManager,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setCatalog: (List<UnifiedPublicModel>) -> Unit
) {
    // The error is cleared before fetching, so a reload does not show the old message while it
    // runs.
    setLoading(true); setError("")
    val chat = UnifiedModelCatalog.fetch(prefsManager, "chat")
    val image = UnifiedModelCatalog.fetch(prefsManager, "image")
    val video = UnifiedModelCatalog.fetch(prefsManager, "video")
    // The lists are joined in the order chat, image, video, and a failed fetch adds nothing to the
    // result.
    setCatalog(chat.getOrDefault(emptyList()) + image.getOrDefault(emptyList()) + video.getOrDefault(emptyList()))
    if (chat.isFailure || image.isFailure || video.isFailure) setError("部分模型加载失败，请重试")
    // Loading ends only after all three fetches return, so names stay in their loading text until
    // then.
    setLoading(false)
}

/** The same load into state holders, as CatalogLoader and LoadCatalogLauncher hand them. */
internal suspend fun loadCatalog(prefsManager: PreferencesManager, loading: MutableState<Boolean>, error: MutableState<String>, catalog: MutableState<List<UnifiedPublicModel>>) =
    loadCatalog(prefsManager, { loading.value = it }, { error.value = it }, { catalog.value = it })

/**
 * A blank id reads "自动选择", a catalog hit gives its displayName, and a miss gives the loading text
 * while loading is true and the unavailable message otherwise.
 */
private fun modelName(catalog: List<UnifiedPublicModel>, loading: () -> Boolean, id: String): String {
    if (id.isBlank()) return "自动选择"
    // The loading lambda is evaluated only when the id is not in the catalog.
    return catalog.firstOrNull { it.id == id }?.displayName ?: if (loading()) "加载中…" else "原模型不可用，请重新选择"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModelSettingRow(label: String, value: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    // When enabled is false the surface ignores clicks, but its colour and border do not change.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(8.dp), color = cardBackground, border = BorderStroke(1.dp, cardBorder)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = purple700, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = textSecondary, fontSize = 12.sp)
                Text(value, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Icon(Icons.Default.ChevronRight, null, tint = textTertiary)
        }
    }
}
