/*
 * Lets the user manage video and audio generation API services stored through PreferencesManager.
 * VideoApiConfigDialog keeps both lists, and the current id of each, in Compose state, shows the
 * list for the active tab, and writes every add, edit and delete straight to preferences. Adding
 * or editing opens MediaApiEditDialog, which collects the fields, can discover models, fetch and
 * preview voice presets for audio, and test a connection, then hands a MediaApiDraft back through
 * onSave. Both config types are converted to and from that shared draft shape by the extension
 * functions at the top. Voice previews play through startPreview, which attaches the API key only
 * when sharesOrigin finds that the preview URL is on the service's own origin.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calsatec.R
import com.calsatec.data.AudioGenerationProtocol
import com.calsatec.data.AudioVoiceDiscovery
import com.calsatec.data.PreferencesManager
import com.calsatec.model.AudioApiConfig
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.components.ProvideDeletableTextToolbar
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.darkSurface
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Maps a video config onto the shared draft by position, so the argument order must match
 * MediaApiDraft's constructor. The voice preset fields are not passed and keep the draft's
 * defaults.
 */
private fun MotionApiConfig.toMediaApiDraft() = MediaApiDraft(id, name, baseUrl, apiKey, provider, selectedModel, availableModels)
/**
 * Audio configs also carry the voice preset model and list, passed by name so both reach the
 * editor.
 */
private fun AudioApiConfig.toMediaApiDraft() = MediaApiDraft(
    id = id, name = name, baseUrl = baseUrl, apiKey = apiKey, provider = provider,
    selectedModel = selectedModel, availableModels = availableModels,
    voicePresetModel = voicePresetModel, voicePresets = voicePresets
)
/**
 * The reverse video mapping is also positional, and it does not copy any voice preset data on the
 * draft into the video config.
 */
private fun MediaApiDraft.toMotionApiConfig() = MotionApiConfig(id, name, baseUrl, apiKey, provider, selectedModel, availableModels)
/**
 * Builds the audio config from every draft field, including the preset list and the model that
 * list was fetched for.
 */
private fun MediaApiDraft.toAudioApiConfig() = AudioApiConfig(
    id = id, name = name, baseUrl = baseUrl, apiKey = apiKey, provider = provider,
    selectedModel = selectedModel, availableModels = availableModels,
    voicePresetModel = voicePresetModel, voicePresets = voicePresets
)

/**
 * Turns a provider id into its display label. Any id not listed, including "generic" and a blank
 * id, falls to the generic/auto-detect label. For example, "kling" gets its own label while "foo"
 * gets the generic one.
 */
internal fun mediaProviderLabel(provider: String): String = when (provider) {
    "kling" -> "可灵"
    "doubao" -> "豆包 / 火山引擎"
    "openai" -> "OpenAI 兼容"
    else -> "通用 / 自动识别"
}

/**
 * Owns all list state for the dialog. The content composable receives current values, setter
 * lambdas and prefsManager, so every change comes back through the variables declared here.
 */
@Composable
fun VideoApiConfigDialog(prefsManager: PreferencesManager, onDismiss: () -> Unit) {
    // Tab 0 is video; any other value is treated as audio below.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Both lists are read from preferences once, on first composition. After that, each change
    // writes the same list to this state and to preferences, which keeps them in step.
    var videoConfigs by remember { mutableStateOf(prefsManager.getMotionApiConfigs()) }
    var audioConfigs by remember { mutableStateOf(prefsManager.getAudioApiConfigs()) }
    // showAddDialog and editingConfig together decide whether the editor shows. A non-null
    // editingConfig means an edit in place; the flag alone means adding.
    var showAddDialog by remember { mutableStateOf(false) }
    var editingConfig by remember { mutableStateOf<MediaApiDraft?>(null) }
    // Kept apart from the tab because onSave routes the saved draft by this kind, not by whichever
    // tab is active.
    var editorKind by remember { mutableStateOf(MediaApiKind.VIDEO) }
    // Holds the entry awaiting confirmation; while it is non-null, the delete AlertDialog is
    // shown.
    var pendingDelete by remember { mutableStateOf<PendingMediaApiDelete?>(null) }
    // The active service id for each kind, possibly null. When it is null, the save path makes the
    // newly saved entry current.
    var currentVideoId by remember { mutableStateOf(prefsManager.getCurrentMotionApiId()) }
    var currentAudioId by remember { mutableStateOf(prefsManager.getCurrentAudioApiId()) }

    val kind = if (selectedTab == 0) MediaApiKind.VIDEO else MediaApiKind.AUDIO
    // Builds the active tab's list as drafts, so both kinds render through one shape.
    val configs = if (kind == MediaApiKind.VIDEO) {
        // 内置视频服务不在此处列出
        videoConfigs
            .filter {
                // Entries are hidden when either the id or billingModelKey starts with the prefix,
                // ignoring case; for example, id "Builtin-Video-Fast" is dropped. They are hidden
                // from display only: videoConfigs still holds them, so the saves and deletes below
                // keep them in preferences.
                !it.id.startsWith("builtin-video", ignoreCase = true) &&
                    !it.billingModelKey.startsWith("builtin-video", ignoreCase = true)
            }
            .map { it.toMediaApiDraft() }
    } else {
        // Every audio config is listed; no built-in filter applies to audio.
        audioConfigs.map { it.toMediaApiDraft() }
    }
    // Current id matching the kind of the active tab.
    val currentId = if (kind == MediaApiKind.VIDEO) currentVideoId else currentAudioId

    // The list UI lives in its own dialog window. The editor and the delete confirmation below are
    // separate windows composed alongside it.
    Dialog(onDismissRequest = onDismiss) {
        val focusManager = LocalFocusManager.current
        ProvideDeletableTextToolbar {
            // Every state change from the content comes back through these lambdas, which write
            // the remembered variables in this function.
            VideoApiConfigDialogContent(
                focusManager = focusManager,
                onDismiss = onDismiss,
                selectedTab = selectedTab,
                onSelectedTabChange = { selectedTab = it },
                showAddDialog = showAddDialog,
                onShowAddDialogChange = { showAddDialog = it },
                editingConfig = editingConfig,
                onEditingConfigChange = { editingConfig = it },
                kind = kind,
                configs = configs,
                editorKind = editorKind,
                onEditorKindChange = { editorKind = it },
                currentId = currentId,
                prefsManager = prefsManager,
                currentVideoId = currentVideoId,
                onCurrentVideoIdChange = { currentVideoId = it },
                currentAudioId = currentAudioId,
                onCurrentAudioIdChange = { currentAudioId = it },
                pendingDelete = pendingDelete,
                onPendingDeleteChange = { pendingDelete = it },
            )
        }
    }

    // The editor serves both add and edit. When adding, initial is null, so the editor starts
    // blank with a provider default that depends on the kind.
    if (showAddDialog || editingConfig != null) {
        MediaApiEditDialog(
            kind = editorKind,
            initial = editingConfig,
            onDismiss = { showAddDialog = false; editingConfig = null },
            onSave = { draft ->
                if (editorKind == MediaApiKind.VIDEO) {
                    // Converting back to a video config drops any voice preset fields the draft
                    // holds.
                    val config = draft.toMotionApiConfig()
                    // An edit replaces the entry with the same id in place and keeps the list
                    // order; an add appends. The editor keeps the original id when editing, so the
                    // id match finds the edited entry.
                    val updated = if (editingConfig != null) {
                        videoConfigs.map { if (it.id == config.id) config else it }
                    } else {
                        videoConfigs + config
                    }
                    // State and preferences receive the same list, so the dialog and storage agree
                    // without rereading.
                    videoConfigs = updated
                    prefsManager.saveMotionApiConfigs(updated)
                    // The saved entry becomes current only when no video service is current yet.
                    // So the first service added is selected automatically, and later additions
                    // leave the choice alone.
                    if (currentVideoId == null) {
                        prefsManager.saveCurrentMotionApiId(config.id)
                        currentVideoId = config.id
                    }
                } else {
                    // The audio path mirrors the video one, using the audio list and the audio
                    // current id.
                    val config = draft.toAudioApiConfig()
                    val updated = if (editingConfig != null) {
                        audioConfigs.map { if (it.id == config.id) config else it }
                    } else {
                        audioConfigs + config
                    }
                    audioConfigs = updated
                    prefsManager.saveAudioApiConfigs(updated)
                    if (currentAudioId == null) {
                        prefsManager.saveCurrentAudioApiId(config.id)
                        currentAudioId = config.id
                    }
                }
                showAddDialog = false
                editingConfig = null
            }
        )
    }

    // Shown only while a delete is pending. Confirming removes the entry by id from the full list
    // of the target's kind, then clears the pending target.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    if (target.kind == MediaApiKind.VIDEO) {
                        // Filters the full list, including hidden built-in entries, so only the
                        // chosen id is removed and everything else is saved back.
                        val newConfigs = videoConfigs.filter { it.id != target.config.id }
                        videoConfigs = newConfigs
                        prefsManager.saveMotionApiConfigs(newConfigs)
                        // If the deleted entry was current, the first remaining entry becomes
                        // current, or null when the list is now empty. For example, deleting
                        // current B from [A, B, C] makes A current; for video, that first entry
                        // may be a hidden built-in one.
                        if (currentVideoId == target.config.id) {
                            val next = newConfigs.firstOrNull()?.id
                            prefsManager.saveCurrentMotionApiId(next)
                            currentVideoId = next
                        }
                    } else {
                        // An audio delete follows the same rule, using the audio list and the
                        // audio current id.
                        val newConfigs = audioConfigs.filter { it.id != target.config.id }
                        audioConfigs = newConfigs
                        prefsManager.saveAudioApiConfigs(newConfigs)
                        if (currentAudioId == target.config.id) {
                            val next = newConfigs.firstOrNull()?.id
                            prefsManager.saveCurrentAudioApiId(next)
                            currentAudioId = next
                        }
                    }
                    pendingDelete = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            icon = {
                Icon(painter = painterResource(R.drawable.delete), contentDescription = null, tint = accentRed)
            },
            title = {
                Text("删除 API 服务", color = Color.White)
            },
            text = {
                Text(
                    text = "确定要删除“${target.config.name.ifBlank { "未命名服务" }}”吗？删除后无法恢复。",
                    color = textSecondary,
                    fontSize = 20.sp
                )
            },
            containerColor = darkBackground2
        )
    }
}

/**
 * Editor for one service. Every field is local state seeded from initial, nothing is persisted
 * here, and the result leaves only through onSave after validation.
 */
@Composable
private fun MediaApiEditDialog(
    kind: MediaApiKind,
    initial: MediaApiDraft?,
    onDismiss: () -> Unit,
    onSave: (MediaApiDraft) -> Unit
) {
    // This scope is tied to the editor's composition, so the fetch, test and preview-generation
    // coroutines launched on it are cancelled when the editor leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var baseUrl by remember { mutableStateOf(initial?.baseUrl ?: "") }
    var apiKey by remember { mutableStateOf(initial?.apiKey ?: "") }
    // A new video service starts with provider "kling"; a new audio one starts with "generic".
    var provider by remember { mutableStateOf(initial?.provider ?: if (kind == MediaApiKind.VIDEO) "kling" else "generic") }
    var models by remember { mutableStateOf(initial?.availableModels.orEmpty()) }
    // Models that discovery reported as unknown. For video, they are tagged in the chip list and
    // count as valid in the connection test.
    var unknownModels by remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedModel by remember { mutableStateOf(initial?.selectedModel ?: "") }
    var modelSearch by remember { mutableStateOf("") }
    var isFetching by remember { mutableStateOf(false) }
    var fetchError by remember { mutableStateOf("") }
    var isTesting by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf("") }
    var saveError by remember { mutableStateOf("") }
    // The model that the current voicePresets were fetched for. The preset list is shown only
    // while this equals selectedModel.
    var voicePresetModel by remember { mutableStateOf(initial?.voicePresetModel.orEmpty()) }
    var voicePresets by remember { mutableStateOf(initial?.voicePresets.orEmpty()) }
    var isFetchingVoices by remember { mutableStateOf(false) }
    var voiceMessage by remember { mutableStateOf("") }
    // Voice id currently playing, or blank when none. It drives the play/stop icon and the stop
    // toggle in playVoicePreview.
    var playingVoiceId by remember { mutableStateOf("") }
    // Voice id whose preview audio is being generated, or blank; that row shows a spinner.
    var generatingPreviewVoiceId by remember { mutableStateOf("") }
    // The single live MediaPlayer, held so it can be released before the next preview and on
    // dispose.
    var voicePlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // The pending preview-generation coroutine, cancelled when another preview is requested.
    var previewJob by remember { mutableStateOf<Job?>(null) }

    // Releases any player still held when the editor is removed from composition.
    DisposableEffect(Unit) {
        onDispose {
            voicePlayer?.release()
        }
    }

    // Fetches voice presets for the current model. It returns without changing anything unless the
    // kind is audio and the base URL, key and model are all filled.
    suspend fun refreshVoicePresets() {
        if (kind != MediaApiKind.AUDIO || baseUrl.isBlank() || apiKey.isBlank() || selectedModel.isBlank()) return
        isFetchingVoices = true
        voiceMessage = "正在获取预设音色..."
        // The model is captured before suspending, so the results are tagged with the model they
        // belong to even if the user switches models while the request runs.
        val fetchedModel = selectedModel
        val result = AudioVoiceDiscovery.fetch(context, baseUrl, apiKey, fetchedModel)
        isFetchingVoices = false
        if (result.success) {
            voicePresetModel = fetchedModel
            voicePresets = result.voices
            voiceMessage = "已获取 ${result.voices.size} 个预设音色"
        } else {
            // On failure, the previous presets and their model are kept; only the message changes.
            voiceMessage = "获取音色失败：${result.error}"
        }
    }

    // Runs on first composition and again whenever kind or selectedModel changes, and a change
    // cancels the previous run's coroutine. Typing a model name by hand therefore restarts the
    // check on every keystroke.
    LaunchedEffect(kind, selectedModel) {
        if (kind == MediaApiKind.AUDIO && selectedModel.isNotBlank()) {
            // A refetch is skipped only when the presets already belong to this model and at least
            // one has a preview URL. Presets with no preview URLs at all are fetched again each
            // time the model is chosen.
            val hasPlayableVoices = voicePresetModel == selectedModel && voicePresets.any { it.previewUrl.isNotBlank() }
            if (!hasPlayableVoices) refreshVoicePresets()
        }
    }

    // Provider choices depend on the kind: "kling" is offered only for video and "openai" only for
    // audio.
    val providers = if (kind == MediaApiKind.VIDEO) {
        listOf(
            "kling" to "可灵 (Kling) — accessKeyId:secretKey 格式",
            "doubao" to "豆包 (Doubao) — ark-xxx 格式",
            "generic" to "通用 / 自动识别 — sk-xxx 格式"
        )
    } else {
        listOf(
            "generic" to "通用 / 自动识别 — sk-xxx 格式",
            "openai" to "OpenAI 音频兼容格式 — sk-xxx 格式",
            "doubao" to "豆包 / 火山引擎音频 — ark-xxx 格式"
        )
    }

    // Case-insensitive substring filter; a blank search shows every model. For example, "KLING"
    // keeps "kling-v2-1".
    val filteredModels = if (modelSearch.isBlank()) models else models.filter { it.contains(modelSearch, ignoreCase = true) }

    // Starts or stops a preview for one preset. Any earlier generation job and player are torn
    // down first, so only one preview is active at a time.
    fun playVoicePreview(preset: AudioVoicePreset) {
        previewJob?.cancel()
        previewJob = null
        generatingPreviewVoiceId = ""
        voicePlayer?.release()
        voicePlayer = null
        // Tapping the preset that is already playing acts as stop. Everything was released above,
        // so only the id needs clearing.
        if (playingVoiceId == preset.voiceId) {
            playingVoiceId = ""
            return
        }
        // A preset with its own preview URL is streamed directly. The Authorization header is
        // added only when that URL shares scheme, host and port with the configured base URL.
        if (preset.previewUrl.isNotBlank()) {
            startPreview(context, apiKey, preset, preset.previewUrl, requiresApiAuth = sharesOrigin(preset.previewUrl, baseUrl), onStarted = { playingVoiceId = preset.voiceId }, onPlayer = { voicePlayer = it }, onComplete = { playingVoiceId = "" }, onError = { playingVoiceId = ""
                voiceMessage = "试听加载失败：${it.message ?: "未知错误"}"
            })
            return
        }
        // Without a preview URL, a short clip is synthesized from the unsaved form values, which
        // can spend the service's quota.
        previewJob = scope.launch {
            generatingPreviewVoiceId = preset.voiceId
            voiceMessage = "正在生成 ${preset.name.ifBlank { preset.voiceId }} 的短试听，可能消耗少量额度..."
            // A throwaway config built from the current fields lets previews work before the
            // service is saved. Its other fields take the config's defaults.
            val config = AudioApiConfig(
                name = name,
                baseUrl = baseUrl,
                apiKey = apiKey,
                provider = provider,
                selectedModel = selectedModel
            )
            val result = AudioGenerationProtocol.generateSpeech(
                context = context,
                config = config,
                text = "你好，这是一段角色音色试听。",
                voice = preset.voiceId
            )
            // If another preview was requested during generation, this job was cancelled, and
            // ensureActive stops it here so stale audio never starts over the new choice.
            ensureActive()
            generatingPreviewVoiceId = ""
            if (result.success) {
                voiceMessage = "试听生成完成"
                // The generated audio is a local path, so no auth header is needed.
                startPreview(context, apiKey, preset, result.localPath, requiresApiAuth = false, onStarted = { playingVoiceId = preset.voiceId }, onPlayer = { voicePlayer = it }, onComplete = { playingVoiceId = "" }, onError = { playingVoiceId = ""
                    voiceMessage = "试听加载失败：${it.message ?: "未知错误"}"
                })
            } else {
                // A failed generation leaves nothing playing and only reports the error.
                voiceMessage = "试听失败：${result.error}"
            }
        }
    }

    // The editor window is one scrollable column holding the form fields, model picker, voice
    // library and action row.
    Dialog(onDismissRequest = onDismiss) {
        val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
        ProvideDeletableTextToolbar {
            Column(
                modifier = Modifier.fillMaxWidth(0.92f).clip(RoundedCornerShape(20.dp)).background(darkBackground2).padding(24.dp).verticalScroll(rememberScrollState())
            ) {
            Text(if (initial != null) "编辑 API 服务" else "添加 API 服务", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(16.dp))
            // The suppression silences the deprecation warning on LocalClipboardManager, which
            // backs the key's paste button.
            @Suppress("DEPRECATION")
            val clipboard = LocalClipboardManager.current

            // 服务名称
            DarkInputField(
                value = name, onValueChange = { name = it },
                label = "显示名称", placeholder = if (kind == MediaApiKind.VIDEO) "例如：可灷视频" else "例如：本地音色",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))

            // 服务地址
            DarkInputField(
                value = baseUrl, onValueChange = { baseUrl = it },
                label = "服务地址", placeholder = if (kind == MediaApiKind.VIDEO) "https://api.klingai.com" else "https://api.openai.com/v1",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))

            // API Key
            DarkInputField(
                value = apiKey, onValueChange = { apiKey = it },
                label = "API Key" + (if (kind == MediaApiKind.VIDEO) "（可灵/豆包/通用均支持粘贴）" else "（通用格式）"),
                placeholder = when (provider) {
                    "kling" -> "accessKeyId:secretKey"
                    "doubao" -> "ark-xxxxxxxxxxxxxxxx"
                    else -> "sk-xxxxxxxxxxxxxxxx"
                },
                modifier = Modifier.fillMaxWidth(),
                isPassword = true,
                trailingContent = {
                    IconButton(onClick = {
                        clipboard.getText()?.text?.let { apiKey = it.trim() }
                    }) {
                        // Pasting replaces the key with the clipboard text, trimmed; an empty
                        // clipboard leaves the key unchanged.
                        Icon(painter = painterResource(R.drawable.content_paste_filled), contentDescription = "粘贴 Key", tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            )
            Spacer(modifier = Modifier.height(12.dp))

            // 提供商
            Text("服务提供商", color = Color.White.copy(alpha = 0.6f), fontSize = 21.sp)
            Spacer(modifier = Modifier.height(6.dp))
            // Single-choice provider list. Tapping a row sets provider, which also switches the
            // key placeholder above.
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(darkSurface).border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))) {
                providers.forEachIndexed { idx, (id, label) ->
                    val selected = provider == id
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { provider = id }.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(if (selected) R.drawable.check else R.drawable.circle),
                            contentDescription = null,
                            tint = if (selected) Color.White else Color.White.copy(alpha = 0.3f),
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(label, color = if (selected) Color.White else Color.White.copy(alpha = 0.7f), fontSize = 20.sp)
                    }
                    // A thin divider goes between rows and is skipped after the last one.
                    if (idx < providers.lastIndex) Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.06f)))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // 获取模型列表
            if (fetchError.isNotBlank()) {
                // Error from the last model fetch; it is cleared at the start of each new fetch.
                Text("获取失败: $fetchError", color = accentRed, fontSize = 19.sp)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Model discovery. On success it replaces the model list and the unknown set, picks a
            // best guess only if no model is chosen yet, and for audio goes straight on to fetch
            // voice presets.
            DarkActionButton(
                onClick = {
                    scope.launch {
                        isFetching = true
                        fetchError = ""
                        val result = MediaApiDiscovery.fetch(kind, context, baseUrl, apiKey)
                        isFetching = false
                        if (result.success) {
                            models = result.models
                            unknownModels = result.unknownModels
                            // An existing choice is never overwritten, so a model typed by hand
                            // survives a fetch even when it is absent from the list.
                            if (selectedModel.isBlank() && models.isNotEmpty()) selectedModel = MediaModelInfo.bestGuess(kind, models)
                            // isFetching is already false here, so the voice fetch shows its own
                            // loading state on its own button.
                            if (kind == MediaApiKind.AUDIO) refreshVoicePresets()
                        } else {
                            // On failure, the old model list and unknown set stay as they were.
                            fetchError = result.error
                        }
                    }
                },
                enabled = baseUrl.isNotBlank() && apiKey.isNotBlank() && !isFetching,
                isLoading = isFetching,
                text = if (kind == MediaApiKind.VIDEO) "获取视频模型列表" else "获取音频模型列表"
            )

            // 模型列表
            if (models.isNotEmpty()) {
                // Once models are known, the model is picked by chip; the manual text field is
                // offered only while the list is empty.
                Spacer(modifier = Modifier.height(12.dp))
                Text("选择模型（点击选中）：", color = Color.White.copy(alpha = 0.6f), fontSize = 21.sp)
                Spacer(modifier = Modifier.height(6.dp))
                DarkInputField(value = modelSearch, onValueChange = { modelSearch = it }, placeholder = "搜索模型...", modifier = Modifier.fillMaxWidth(), leadingIcon = R.drawable.search)
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only matching models are drawn, but selectedModel may be one that the search
                    // hides; the selected line below still shows it.
                    filteredModels.forEach { model ->
                        val isSelected = selectedModel == model
                        // The guess tag appears only for video models that discovery marked as
                        // unknown.
                        val unknownLabel = if (kind == MediaApiKind.VIDEO && model in unknownModels) " · 推测" else ""
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (isSelected) accentRed.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.08f)).clickable { selectedModel = model }.padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(model + unknownLabel, color = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f), fontSize = 20.sp)
                                if (isSelected) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Icon(painter = painterResource(R.drawable.check), contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
                                }
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text("已选：$selectedModel", color = Color.White, fontSize = 21.sp, modifier = Modifier.padding(horizontal = 4.dp))
            } else {
                // With no discovered models, the user types the model by hand into the same
                // selectedModel state.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    if (kind == MediaApiKind.VIDEO) "也可手动输入模型名称（如 kling-v2-1、doubao-seedance-1-5-pro-251215）" else "可手动输入音频模型名称，如 cosyvoice-v2-intl",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 21.sp,
                    lineHeight = 16.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                DarkInputField(
                    value = selectedModel, onValueChange = { selectedModel = it }, placeholder = if (kind == MediaApiKind.VIDEO) "kling-v2-1" else "cosyvoice-v2-intl",
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The voice library appears only for audio with a model chosen. Its content is gated
            // on voicePresetModel matching that model, so presets fetched for another model stay
            // hidden but are not cleared, and they are still saved with their model.
            if (kind == MediaApiKind.AUDIO && selectedModel.isNotBlank()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text("预设音色库", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(6.dp))
                DarkActionButton(
                    onClick = { scope.launch { refreshVoicePresets() } },
                    enabled = baseUrl.isNotBlank() && apiKey.isNotBlank() && selectedModel.isNotBlank() && !isFetchingVoices,
                    isLoading = isFetchingVoices,
                    text = "获取预设音色（供分镜人物选择）"
                )
                if (voiceMessage.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(voiceMessage, color = Color.White.copy(alpha = 0.55f), fontSize = 19.sp, lineHeight = 16.sp)
                }
                // The notice appears when any current preset lacks a preview URL, because tapping
                // that preset generates audio instead of streaming it.
                if (voicePresetModel == selectedModel && voicePresets.any { it.previewUrl.isBlank() }) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("当前 API 未返回音频预览地址；已提供试听按钮，点击后会自动生成短音频试听，可能消耗少量额度。", color = Color.White.copy(alpha = 0.5f), fontSize = 19.sp, lineHeight = 16.sp)
                }
                if (voicePresetModel == selectedModel && voicePresets.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(darkSurface).border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))) {
                        voicePresets.forEachIndexed { idx, preset ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(preset.name.ifBlank { preset.voiceId }, color = Color.White, fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(preset.voiceId, color = Color.White.copy(alpha = 0.45f), fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // One button both starts and stops a preview; its icon,
                                // description and tint follow playingVoiceId.
                                IconButton(onClick = { playVoicePreview(preset) }, modifier = Modifier.size(36.dp)) {
                                    Icon(
                                        painter = painterResource(if (playingVoiceId == preset.voiceId) R.drawable.stop else R.drawable.play),
                                        contentDescription = if (playingVoiceId == preset.voiceId) "停止试听" else "试听角色音色",
                                        tint = if (playingVoiceId == preset.voiceId) accentRed else Color.White,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                                // Spinner shown while this row's preview audio is being
                                // synthesized.
                                if (generatingPreviewVoiceId == preset.voiceId) {
                                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
                                }
                            }
                            if (idx < voicePresets.lastIndex) Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
                        }
                    }
                }
            }

            // Validation message from the last save attempt; it is cleared at the start of each
            // attempt.
            if (saveError.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(saveError, color = accentRed, fontSize = 19.sp)
            }
            Spacer(modifier = Modifier.height(16.dp))

            // 底部按钮（测试 + 取消 + 保存）
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // Test is offered only when a model and key are present. The button is enabled
                // only when there is also a base URL and no test is running.
                if (selectedModel.isNotBlank() && apiKey.isNotBlank()) {
                    if (testResult.isNotBlank()) {
                        // The result text is green when it contains the success word; every
                        // failure message is red.
                        Text(testResult, color = if (testResult.contains("成功")) Color(0xFF4CAF50) else accentRed, fontSize = 19.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    TextButton(onClick = { isTesting = true; testResult = ""; scope.launch {
                        // Only for video does this report whether the chosen model came from
                        // discovery, in either list. For audio it is always false.
                        val isVideoModelValid = kind == MediaApiKind.VIDEO && (selectedModel in models || selectedModel in unknownModels)
                        val result = MediaApiTester.test(kind, context, baseUrl, apiKey, selectedModel, provider, isVideoModelValid)
                        isTesting = false
                        testResult = if (result.success) "连接成功" else "连接失败: ${result.message}"
                    } }, enabled = baseUrl.isNotBlank() && !isTesting) {
                        if (isTesting) { CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(14.dp)); Spacer(modifier = Modifier.width(4.dp)) }
                        Text("测试", color = Color.White.copy(alpha = 0.8f), fontSize = 20.sp)
                    }
                }
                // Cancel discards every edit; nothing has been stored yet.
                TextButton(onClick = onDismiss) { Text("取消", color = Color.White.copy(alpha = 0.5f), fontSize = 20.sp) }
                TextButton(onClick = {
                    focusManager.clearFocus()
                    saveError = ""
                    if (name.isBlank()) {
                        saveError = "显示名称不能为空"
                        return@TextButton
                    }
                    if (baseUrl.isBlank()) {
                        saveError = "服务地址不能为空"
                        return@TextButton
                    }
                    if (apiKey.isBlank()) {
                        saveError = "API Key 不能为空"
                        return@TextButton
                    }
                    if (selectedModel.isBlank()) {
                        saveError = "请选择或输入一个模型"
                        return@TextButton
                    }
                    val draft = MediaApiDraft(
                        id = initial?.id ?: java.util.UUID.randomUUID().toString(),
                        name = name,
                        baseUrl = baseUrl.trim().trimEnd('/'),
                        apiKey = apiKey.trim(),
                        provider = provider,
                        selectedModel = selectedModel,
                        availableModels = models,
                        voicePresetModel = voicePresetModel,
                        voicePresets = voicePresets
                    )
                    onSave(draft)
                }) {
                    Text("保存", color = Color.White, fontWeight = FontWeight.Medium, fontSize = 20.sp)
                }
            }
            }
        }
    }
}

private fun sharesOrigin(url: String, baseUrl: String): Boolean {
    val target = Uri.parse(url.trim())
    val base = Uri.parse(baseUrl.trim())
    val targetHost = target.host ?: return false
    val baseHost = base.host ?: return false
    // An explicit port wins. Other schemes without a port give -1, so two such URLs compare equal
    // on port.
    fun effectivePort(uri: Uri): Int = if (uri.port != -1) uri.port else when (uri.scheme?.lowercase()) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }
    return target.scheme.equals(base.scheme, ignoreCase = true) &&
        targetHost.equals(baseHost, ignoreCase = true) &&
        effectivePort(target) == effectivePort(base)
}

/**
 * Creates a MediaPlayer for a remote or local source and starts it asynchronously. The player is
 * handed out through onPlayer once it is created, so the caller can release it at any time. After
 * playback completes and the player releases itself, null is handed back. Exceptions thrown while
 * building the player or setting the source go to onError, and no player is handed out.
 */
private fun startPreview(
    context: Context,
    apiKey: String,
    preset: AudioVoicePreset,
    url: String,
    requiresApiAuth: Boolean,
    onStarted: () -> Unit,
    onPlayer: (MediaPlayer?) -> Unit,
    onComplete: () -> Unit,
    onError: (Throwable) -> Unit
) {
    val result = kotlin.runCatching {
        MediaPlayer().apply {
            // Only http and https URLs use the Uri overload that takes headers; anything else is
            // treated as a local file path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val headers = if (requiresApiAuth) {
                    // The key is sent as a bearer token, with the prefix added only if the key
                    // does not already start with "Bearer " in any case. So "sk-1" becomes "Bearer
                    // sk-1", while "bearer sk-1" is sent unchanged.
                    mapOf("Authorization" to (if (apiKey.startsWith("Bearer ", ignoreCase = true)) apiKey else "Bearer $apiKey"))
                } else {
                    emptyMap()
                }
                setDataSource(context, Uri.parse(url), headers)
            } else {
                setDataSource(url)
            }
            // Playback and the started callback wait until preparation finishes, so the playing
            // state turns on only once the audio is ready.
            setOnPreparedListener {
                it.start()
                onStarted()
            }
            // On a natural end, the caller is told first, then the player releases itself and the
            // caller's reference is cleared, so a later teardown has nothing left to release.
            setOnCompletionListener {
                onComplete()
                it.release()
                onPlayer(null)
            }
            // Non-blocking preparation: loading happens off the calling thread, and the listeners
            // above fire later.
            prepareAsync()
        }
    }
    // Handed over right after prepareAsync returns, so the caller holds the player while it is
    // still preparing and can release it if the user taps again.
    result.onSuccess { onPlayer(it) }
    result.onFailure(onError)
}
