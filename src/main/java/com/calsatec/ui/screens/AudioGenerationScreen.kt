/*
 * Text-to-speech screen backed by the server's audio models. On entry it loads the audio model
 * catalog and the audio task history; each model change adjusts the format and reloads that
 * model's voices. The voices can be filtered and previewed, and submitting sends the text with the
 * chosen model, voice, format and speed as a task. One MediaPlayer state is shared by voice
 * previews and history playback, and every new playback goes through stopPlayback first, so at
 * most one clip plays. playingVoiceId and playingTaskId record which of the two kinds is playing.
 */
package com.calsatec.ui.screens

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.UnifiedModelCatalog
import com.calsatec.data.UnifiedPublicModel
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.backgroundPrimary
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * 语音合成页（底部第 4 个标签）：选择服务端音频模型与音色，设置语速和格式，提交语音任务，
 * 在历史记录里播放、保存到音乐、加入素材库或删除。
 */
@Composable
fun AudioGenerationScreen(prefsManager: PreferencesManager) {
    // Used for Toasts, the cache directory of preview files and the MediaStore resolver.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val models = remember { mutableStateOf<List<UnifiedPublicModel>>(emptyList()) }
    val modelId = rememberSaveable { mutableStateOf("") }
    val text = rememberSaveable { mutableStateOf("") }
    val voiceId = rememberVoiceIdState()
    val format = rememberSaveable { mutableStateOf("mp3") }
    // Starts at 1x; the slider keeps it within 0.5 to 2.
    val speed = remember { mutableFloatStateOf(1f) }
    // True while a submit runs; it disables the submit button and switches its label.
    val busy = remember { mutableStateOf(false) }
    // Saveable state survives recreation, while the remember-only states below reset to their
    // defaults.
    val taskId = rememberSaveable { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val previewStatus = remember { mutableStateOf("") }
    val tasks = remember { mutableStateOf<List<UnifiedAppApi.RemoteTask>>(emptyList()) }
    // Task id to seconds measured locally, used by history cards when the server reports no
    // duration.
    val taskDurationOverrides = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val voices = remember { mutableStateOf<List<AudioVoicePreset>>(emptyList()) }
    val voiceGender = rememberVoiceGenderState()
    val voiceLanguage = rememberVoiceLanguageState()
    val voiceQuery = rememberVoiceQueryState()
    val showVoiceFilters = rememberVoiceFiltersExpandedState()
    val showHistory = rememberShowHistory()
    // The single player for previews and task playback; null whenever nothing is playing.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Three separate states from the same initializer: the voice being previewed, the task being
    // played, and the voice whose preview is still being generated.
    val playingVoiceId = remember(calculation = PlayingVoiceIdStateInit())
    val playingTaskId = remember(calculation = PlayingVoiceIdStateInit())
    val loadingVoiceId = remember(calculation = PlayingVoiceIdStateInit())
    // Both stay 0 while nothing plays; stopPlayback resets them.
    val playbackPositionMs = remember { mutableIntStateOf(0) }
    val playbackDurationMs = remember { mutableIntStateOf(0) }
    // Kept so a newer preview can cancel an older one that is still generating.
    val previewJob = remember { mutableStateOf<Job?>(null) }
    // Non-null opens the rename dialog for that task.
    val pendingRenameTask = remember { mutableStateOf<UnifiedAppApi.RemoteTask?>(null) }
    val renameDraft = remember { mutableStateOf("") }

    AudioGenerationScreenDisposeEffect(previewJob, player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        UnifiedModelCatalog.fetch(prefsManager, "audio")
            .onSuccess { loaded ->
                models.value = loaded
                // Keeps a saved model id if the catalog still offers it, otherwise takes the first
                // model, or "" when the list is empty.
                if (loaded.none { it.id == modelId.value }) modelId.value = loaded.firstOrNull()?.id.orEmpty()
            }
            .onFailure { status.value = it.message ?: "音频模型加载失败" }
        // The history loads after the catalog attempt, whether that attempt succeeded or failed.
        loadTasksAsync(scope, prefsManager, tasks, context, taskDurationOverrides)
    }
    // Restarts on every model change, which cancels a voice request still running for the previous
    // model.
    LaunchedEffect(modelId.value) {
        if (modelId.value.isBlank()) return@LaunchedEffect
        // The format follows what the model offers (capabilities.formats).
        models.value.firstOrNull { it.id == modelId.value }?.strings("formats")
            ?.takeIf { it.isNotEmpty() && format.value !in it }?.let { format.value = it.first() }
        // Format is only changed when the model lists formats and the current one is not among
        // them: with formats ["wav","ogg"] and "mp3" selected, format becomes "wav".
        UnifiedAppApi.listAudioVoices(prefsManager, modelId.value)
            .onSuccess { loaded ->
                voices.value = loaded
                // Same fallback as for models: keep the voice if the new list has it, otherwise
                // take the first one or "".
                if (loaded.none { it.voiceId == voiceId.value }) voiceId.value = loaded.firstOrNull()?.voiceId.orEmpty()
            }
            .onFailure { status.value = it.message ?: "音色加载失败" }
    }

    // Recomputed on every recomposition from the full voice list and the three filter states.
    val filteredVoices = filterAudioVoices(voices.value, voiceGender.value, voiceLanguage.value, voiceQuery.value)
    val selectedModel = models.value.firstOrNull { it.id == modelId.value }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPrimary)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("语音合成", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A lazy list inside a vertically scrolling Column must have a bounded height, so heightIn
        // caps it at 240 dp.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            visibleModelsList(models.value, modelId.value) { modelId.value = it }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                "音色（${filteredVoices.size}）",
                color = textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f).padding(top = 12.dp),
            )
            // invoke(this) passes the button's RowScope to the label lambda that
            // VoiceFilterButtonLabel returns.
            TextButton(onClick = ToggleVoiceFilters(showVoiceFilters)) { VoiceFilterButtonLabel(voiceGender, voiceLanguage).invoke(this) }
        }
        if (showVoiceFilters.value) {
            OutlinedTextField(
                value = voiceQuery.value,
                onValueChange = SetVoiceQuery(voiceQuery),
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索音色") },
                singleLine = true,
            )
            // The leading "" chip means all genders; the other chips are the distinct non-blank
            // genders of all loaded voices, not just the filtered ones.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("") + voices.value.map { it.gender }.filter { it.isNotBlank() }.distinct()).forEach { key ->
                    FilterChip(
                        selected = voiceGender.value == key,
                        onClick = SelectVoiceGender(key, voiceGender),
                        label = { Text(key.ifBlank { "全部性别" }) },
                    )
                }
            }
            // Built the same way as the gender chips, from the voices' languages.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("") + voices.value.map { it.language }.filter { it.isNotBlank() }.distinct()).forEach { key ->
                    FilterChip(
                        selected = voiceLanguage.value == key,
                        onClick = SelectVoiceLanguage(key, voiceLanguage),
                        label = { Text(key.ifBlank { "全部语言" }) },
                    )
                }
            }
        }
        // Bounded at 320 dp for the same reason as the model list above.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = VoicePresetGridContent(
                filteredVoices, voiceId, loadingVoiceId, playingVoiceId, player, playingTaskId,
                playbackPositionMs, playbackDurationMs, previewStatus, scope, previewJob, prefsManager,
                context, modelId, speed, taskDurationOverrides, status,
            ),
        )
        if (previewStatus.value.isNotBlank()) {
            Text(previewStatus.value, color = textTertiary, fontSize = 11.sp)
        }
        // Shown with one decimal, such as "1.3x".
        Text("语速 ${"%.1f".format(speed.floatValue)}x", color = textSecondary, fontSize = 13.sp)
        // 14 steps give 16 stops over 0.5 to 2, so the speed moves in 0.1 increments: (2 - 0.5) /
        // 15 = 0.1.
        Slider(value = speed.floatValue, onValueChange = { speed.floatValue = it }, valueRange = 0.5f..2f, steps = 14)
        // When the model is unknown or lists no formats, the chips fall back to mp3 and wav.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (selectedModel?.strings("formats")?.takeIf { it.isNotEmpty() } ?: listOf("mp3", "wav")).forEach { item ->
                FilterChip(selected = format.value == item, onClick = { format.value = item }, label = { Text(item) })
            }
        }
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            placeholder = { Text("输入需要转换成语音的文字") },
        )
        // busy is set before launching, so the button is disabled on the next recomposition;
        // submitAudioTask receives busy along with the other form states.
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    submitAudioTask(
                        prefsManager, modelId, text, voiceId, format, speed, busy, taskId, status,
                        scope, tasks, context, taskDurationOverrides,
                    )
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (busy.value) "提交中…" else "生成语音")
        }
        if (status.value.isNotBlank()) {
            Text(status.value, color = accentGreen, fontSize = 12.sp)
        }
        // Opening the history reloads it; closing only hides it.
        TextButton(onClick = {
            showHistory.value = !showHistory.value
            if (showHistory.value) loadTasksAsync(scope, prefsManager, tasks, context, taskDurationOverrides)
        }) {
            Text(if (showHistory.value) "收起历史记录" else "历史记录（${tasks.value.size}）")
        }
        if (showHistory.value) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = AudioTaskHistoryLazyContent(
                    tasks = tasks.value,
                    onRename = { task ->
                        renameDraft.value = task.resultName
                        pendingRenameTask.value = task
                    },
                    onEdit = { task ->
                        text.value = task.prompt
                        if (task.voiceId.isNotBlank()) voiceId.value = task.voiceId
                        if (task.format.isNotBlank()) format.value = task.format
                        speed.floatValue = task.speed
                        if (task.modelId.isNotBlank()) modelId.value = task.modelId
                    },
                    onDownload = { task -> scope.launch { downloadTaskAudioToMusic(context, task, prefsManager, format, status) } },
                    onAddToLibrary = { task -> scope.launch { saveTaskResultToLibrary(prefsManager, task, status) } },
                    onDelete = { task -> scope.launch { deleteTaskAndReload(prefsManager, task, status, scope, tasks, context, taskDurationOverrides) } },
                    playingTaskId = playingTaskId.value,
                    playbackPositionMs = playbackPositionMs.intValue,
                    playbackDurationMs = playbackDurationMs.intValue,
                    taskDurationOverrides = taskDurationOverrides.value,
                    onPlayToggle = { task ->
                        if (playingTaskId.value == task.id) {
                            // Tapping the task that is playing stops it; any other task starts
                            // playing, and playFile stops the current clip first.
                            stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
                        } else {
                            scope.launch {
                                // Launched because the task audio may have to be fetched before it
                                // can be played.
                                playTaskAudio(
                                    context, task, prefsManager, player, playingVoiceId, playingTaskId,
                                    playbackPositionMs, playbackDurationMs, previewStatus, taskDurationOverrides, status,
                                )
                            }
                        }
                    },
                ),
            )
        }
    }

    // Copied to a local so the dialog and its action work with a non-null task.
    val renaming = pendingRenameTask.value
    if (renaming != null) {
        // RenameTaskAction builds the save handler from the draft and the task being renamed.
        AlertDialog(
            onDismissRequest = { pendingRenameTask.value = null },
            title = { Text("重命名") },
            text = { OutlinedTextField(value = renameDraft.value, onValueChange = { renameDraft.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = RenameTaskAction(
                        scope, prefsManager, renaming, renameDraft, status, tasks, context, taskDurationOverrides, pendingRenameTask,
                    )
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { pendingRenameTask.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Keeps the voices that match the gender and language keys exactly (a blank key keeps all) and
 * whose name, id or description contains the query, ignoring case.
 */
internal fun filterAudioVoices(
    voices: List<AudioVoicePreset>,
    gender: String,
    language: String,
    query: String,
): List<AudioVoicePreset> = voices.filter { voice ->
    (gender.isBlank() || voice.gender == gender) &&
        (language.isBlank() || voice.language == language) &&
        (query.isBlank() || listOf(voice.name, voice.voiceId, voice.styleDescription).any { it.contains(query.trim(), ignoreCase = true) })
}

/** Reloads the audio tasks in scope, then measures the cached files of tasks without a duration. */
internal fun loadTasksAsync(
    scope: CoroutineScope,
    manager: PreferencesManager,
    tasks: MutableState<List<UnifiedAppApi.RemoteTask>>,
    context: Context,
    taskDurationOverrides: MutableState<Map<String, Int>>,
) {
    // Runs in the caller's scope, so the load is dropped if that scope is cancelled.
    scope.launch {
        UnifiedAppApi.listTasks(manager).onSuccess { list ->
            val loaded = list.items.filter { it.kind == "audio" && it.id !in list.deletedTaskIds }
            tasks.value = loaded
            // Durations are filled in only after the list has been published.
            loadTaskDurations(loaded, context, taskDurationOverrides)
        }.onFailure {
            // On failure the previous list stays and only a Toast is shown.
            Toast.makeText(context, it.message ?: "历史记录加载失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Releases the player and clears the playing ids, position and duration. */
internal fun stopPlayback(
    player: MutableState<MediaPlayer?>,
    playingVoiceId: MutableState<String>,
    playingTaskId: MutableState<String>,
    playbackPositionMs: MutableIntState,
    playbackDurationMs: MutableIntState,
) {
    // MediaPlayer.stop throws IllegalStateException in some states, so it is wrapped; release
    // still runs either way.
    player.value?.let { runCatching { it.stop() }; it.release() }
    // Clearing the state is what lets the cards and the preview grid show nothing as playing.
    player.value = null
    playingVoiceId.value = ""
    playingTaskId.value = ""
    playbackPositionMs.intValue = 0
    playbackDurationMs.intValue = 0
}

/** Plays a local audio file; a task id marks the history card as playing and records its duration. */
internal fun playFile(
    player: MutableState<MediaPlayer?>,
    playingVoiceId: MutableState<String>,
    playingTaskId: MutableState<String>,
    playbackPositionMs: MutableIntState,
    playbackDurationMs: MutableIntState,
    previewStatus: MutableState<String>,
    taskDurationOverrides: MutableState<Map<String, Int>>,
    sourceStatus: MutableState<String>,
    source: File,
    taskId: String = "",
) {
    // Stopping first keeps a single player alive at a time.
    stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
    runCatching {
        val mediaPlayer = MediaPlayer()
        // Stored before setDataSource so the failure path's stopPlayback can release this player
        // too.
        player.value = mediaPlayer
        mediaPlayer.setDataSource(source.absolutePath)
        // The synchronous prepare, so the file is ready before start.
        mediaPlayer.prepare()
        // When playback finishes, all playing state resets as if stop had been tapped.
        mediaPlayer.setOnCompletionListener {
            stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
        }
        mediaPlayer.start()
        // Voice previews pass the default "", so they never mark a history card as playing.
        playingTaskId.value = taskId
        // MediaPlayer reports -1 when the duration is unknown; that is shown as 0.
        playbackDurationMs.intValue = mediaPlayer.duration.coerceAtLeast(0)
        if (taskId.isNotBlank() && mediaPlayer.duration > 0) {
            // Whole seconds with a floor of 1: 2500 ms gives 2 and 400 ms gives 1. Only positive
            // durations of history tasks are recorded.
            taskDurationOverrides.value = taskDurationOverrides.value + (taskId to (mediaPlayer.duration / 1000).coerceAtLeast(1))
        }
    }.onFailure {
        // Releases a player left half set up and reports the error to the caller's status state.
        stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
        sourceStatus.value = it.message ?: "音频播放失败"
    }
}

/** Generates the server preview of one voice and plays it; a newer preview cancels the older one. */
internal fun previewVoice(
    scope: CoroutineScope,
    previewJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    playingVoiceId: MutableState<String>,
    playingTaskId: MutableState<String>,
    playbackPositionMs: MutableIntState,
    playbackDurationMs: MutableIntState,
    prefsManager: PreferencesManager,
    context: Context,
    loadingVoiceId: MutableState<String>,
    previewStatus: MutableState<String>,
    modelId: MutableState<String>,
    speed: MutableFloatState,
    taskDurationOverrides: MutableState<Map<String, Int>>,
    status: MutableState<String>,
    v: AudioVoicePreset,
) {
    // Cancels a preview that is still generating so its result cannot start playing later.
    previewJob.value?.cancel()
    stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
    previewJob.value = scope.launch {
        loadingVoiceId.value = v.voiceId
        previewStatus.value = "正在生成试听音频…"
        // Child coroutine that runs previewVoiceWaiting alongside the request; it is cancelled as
        // soon as the request returns.
        val waiting = launch { previewVoiceWaiting(previewStatus) }
        val result = UnifiedAppApi.previewAudioVoice(prefsManager, modelId.value, v.voiceId, speed.floatValue)
        // Cancelled before the status is cleared or replaced, so it cannot overwrite the result
        // message.
        waiting.cancel()
        loadingVoiceId.value = ""
        result.onSuccess { bytes ->
            val file = File(context.cacheDir, "huiyu_voice_preview_${v.voiceId.hashCode()}.audio")
            file.writeBytes(bytes)
            previewStatus.value = ""
            playFile(
                player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs,
                previewStatus, taskDurationOverrides, previewStatus, file,
            )
            // Set after playFile because its internal stopPlayback clears playingVoiceId; a null
            // player means playback failed, and the voice stays unmarked.
            if (player.value != null) playingVoiceId.value = v.voiceId
        }.onFailure {
            previewStatus.value = it.message ?: "试听失败"
        }
    }
}

/** Copies an audio file into the shared Music folder through MediaStore. */
internal fun saveToMusic(context: Context, format: MutableState<String>, status: MutableState<String>, file: File) {
    // The extension falls back from the file's own to the selected format, then to "mp3": a file
    // named "clip" with format "wav" is saved as "clip.wav".
    val extension = file.extension.ifBlank { format.value.ifBlank { "mp3" } }
    val values = ContentValues().apply {
        put(MediaStore.Audio.Media.DISPLAY_NAME, file.nameWithoutExtension + "." + extension)
        // Extensions that MimeTypeMap does not know are saved as audio/mpeg.
        put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "audio/mpeg")
        // RELATIVE_PATH places the entry under the shared Music directory; this MediaStore column
        // exists from Android 10.
        put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
    }
    val resolver = context.contentResolver
    val saved = runCatching {
        // A null Uri from insert and a null output stream both become failures with the same
        // message.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: error("保存失败")
        resolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } } ?: error("保存失败")
    }
    // The status shows success, the thrown message, or the default failure text.
    status.value = if (saved.isSuccess) "已保存到音乐文件夹" else saved.exceptionOrNull()?.message ?: "保存失败"
}

/** One history row: name, state, duration, and the play, save, library, rename, edit and delete actions. */
@Composable
internal fun AudioTaskHistoryCard(
    task: UnifiedAppApi.RemoteTask,
    onRename: (UnifiedAppApi.RemoteTask) -> Unit,
    onEdit: (UnifiedAppApi.RemoteTask) -> Unit,
    onDownload: (UnifiedAppApi.RemoteTask) -> Unit,
    onAddToLibrary: (UnifiedAppApi.RemoteTask) -> Unit,
    onDelete: (UnifiedAppApi.RemoteTask) -> Unit,
    isPlaying: Boolean,
    playbackPositionMs: Int,
    playbackDurationMs: Int,
    taskDurationOverrides: Map<String, Int>,
    onPlayToggle: (UnifiedAppApi.RemoteTask) -> Unit,
) {
    // Prefers the server duration, then the locally measured one, then 0: a task reporting 0 with
    // an override of 7 shows "7s".
    val seconds = task.durationSeconds.takeIf { it > 0 } ?: taskDurationOverrides[task.id] ?: 0
    // Only tasks in the "succeeded" state get play, save and library buttons.
    val succeeded = task.status == "succeeded"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        // An unnamed task is labelled with the first 30 characters of its prompt.
        Text(task.resultName.ifBlank { task.prompt.take(30) }, color = textPrimary, fontSize = 13.sp, maxLines = 1)
        // Blank parts are dropped before joining, so no stray separators appear.
        Text(
            listOf(task.modelDisplayName, task.status, if (seconds > 0) "${seconds}s" else "", task.errorMessage)
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = textTertiary,
            fontSize = 10.sp,
        )
        // Progress appears only on the playing card once its duration is known, in whole seconds.
        if (isPlaying && playbackDurationMs > 0) {
            Text("${playbackPositionMs / 1000}s / ${playbackDurationMs / 1000}s", color = accentGreen, fontSize = 10.sp)
        }
        Row {
            if (succeeded) {
                TextButton(onClick = { onPlayToggle(task) }) { Text(if (isPlaying) "停止" else "播放") }
                TextButton(onClick = { onDownload(task) }) { Text("保存") }
                TextButton(onClick = { onAddToLibrary(task) }) { Text("加入素材库") }
            }
        }
        // Rename, edit and delete are offered whatever the task's state.
        Row {
            TextButton(onClick = { onRename(task) }) { Text("重命名") }
            TextButton(onClick = { onEdit(task) }) { Text("编辑") }
            TextButton(onClick = { onDelete(task) }) { Text("删除") }
        }
    }
}
