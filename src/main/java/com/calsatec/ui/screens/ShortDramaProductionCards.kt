/*
 * Compose cards for a short-drama production screen: video generation batches, the episode's
 * export and its saved versions, per-shot sound effects, dubbing, lip sync, episode switching and
 * swipe-to-delete rows. Every card sits in the shared ProductionCard frame and exposes its buttons
 * through CardAction. Cards keep no data of their own beyond short-lived edit buffers (a sound
 * effect name, two volume levels) and report each change through callbacks. The small action
 * classes implement function types so a screen can pass them straight in as those callbacks: some
 * only write a MutableState the screen reads, others write through VideoProjectRepository and hand
 * the returned VideoWorkspace to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.AudioVoicePreset
import com.calsatec.model.DramaCharacter
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputPreset
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.SpeechLineType
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoPartOutput
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The common card frame. Clipping comes before the background so the fill takes the rounded shape,
 * and the border reuses the same shape. Padding comes last so the 12.dp inset falls inside the
 * border.
 */
@Composable
private fun ProductionCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(11.dp))
            .padding(12.dp),
    ) { content() }
}

@Composable
private fun CardAction(label: String, onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false) {
    TextButton(onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 6.dp)) {
        // A disabled state outranks danger, so a disabled delete button is drawn in the tertiary
        // colour rather than red.
        Text(label, color = if (!enabled) TextTertiary else if (danger) AccentRed else Purple700, fontSize = 11.sp)
    }
}

/**
 * One generation batch: its shots' progress and the actions of a batch run by
 * ShortDramaBatchWorker. The start button pauses a queued or running batch and queues any other.
 */
@Composable
internal fun GenerationBatchCard(
    batch: VideoGenerationBatch,
    shots: List<StoryboardShot>,
    running: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onRetryFailed: () -> Unit,
    onRefresh: () -> Unit,
    onShowLogs: () -> Unit,
    onDelete: () -> Unit,
    onPlayMerged: (() -> Unit)? = null,
) {
    // Shots are counted by exact status strings, so shots in any other state fall into neither
    // count. For example, 5 shots with 2 completed and 1 failed still show a total of 5.
    val completed = shots.count { it.status == "completed" }
    val failed = shots.count { it.status == "failed" }
    // Only these five statuses count as active. A paused, failed, completed or cancelled batch is
    // inactive, and that unlocks retry and delete below.
    val active = batch.status in setOf("queued", "submitting", "processing", "downloading", "running")
    ProductionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(batch.name, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${shots.size} 个分镜 · 已完成 $completed · 失败 $failed",
                    color = TextTertiary,
                    fontSize = 10.sp,
                )
            }
            Text(batchStatusText(batch.status), color = batchStatusColor(batch.status), fontSize = 11.sp)
        }
        if (shots.isNotEmpty()) {
            // The bar shows the mean of the shots' progress values, summed as Double: shots at 1,
            // 0.5 and 0 give 0.5. The isNotEmpty guard keeps the lambda from dividing by zero
            // shots.
            LinearProgressIndicator(
                progress = { shots.sumOf { it.progress.toDouble() }.toFloat() / shots.size },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp),
                color = Purple700,
            )
        }
        if (batch.lastMessage.isNotBlank()) {
            Text(
                batch.lastMessage,
                color = TextTertiary,
                fontSize = 10.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Completed and cancelled batches get no start button at all. For every other status
            // the label is picked by the when below, with active checked before paused.
            if (batch.status != "completed" && batch.status != "cancelled") {
                CardAction(
                    when {
                        active -> "暂停"
                        batch.status == "paused" -> "继续生成"
                        else -> "开始生成"
                    },
                    onStart,
                )
            }
            // Retry appears only when something failed and the batch is not active, so it cannot
            // overlap a running batch.
            if (failed > 0 && !active) CardAction("重试失败项", onRetryFailed)
            // Refresh is offered only for an active batch and stays disabled while the caller's
            // running flag is true.
            if (active) CardAction("刷新结果", onRefresh, enabled = !running)
            if (active || batch.status == "paused") CardAction("取消", onCancel, danger = true)
            // The play button needs all three conditions: a callback, a non-blank path, and a file
            // that exists on disk. The existence check runs on each recomposition.
            if (onPlayMerged != null && batch.mergedVideoPath.isNotBlank() && java.io.File(batch.mergedVideoPath).exists()) CardAction("播放", onPlayMerged)
            CardAction("日志", onShowLogs)
            // Deleting stays disabled while the batch is active, so a queued or running batch has
            // to be paused or cancelled first.
            CardAction("删除", onDelete, enabled = !active, danger = true)
        }
    }
}

/** One exported version of the episode: preview, adopt as the episode's output, save, delete. */
@Composable
internal fun OutputVersionCard(
    version: EpisodeOutputVersion,
    isAdopted: Boolean,
    onPreview: () -> Unit,
    onAdopt: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    ProductionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(version.name, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Both numbers are truncated or rounded for display. Integer division drops the
                // remainder (2999 ms shows 2 s), and the size is shown in MiB with one decimal,
                // using Locale.US for a dot separator (3,145,728 bytes shows "3.0 MB").
                Text(
                    "${EpisodeOutputPreset.label(version.preset)} · ${version.durationMs / 1000} 秒 · " +
                        String.format(Locale.US, "%.1f MB", version.fileSizeBytes / 1024f / 1024f),
                    color = TextTertiary,
                    fontSize = 10.sp,
                )
            }
            if (isAdopted) Text("已采用", color = AccentGreen, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            CardAction("预览", onPreview)
            // Adopting is disabled for the version that is already adopted; the other actions stay
            // available for it.
            CardAction("采用", onAdopt, enabled = !isAdopted)
            CardAction("保存到相册", onSave)
            CardAction("删除", onDelete, danger = true)
        }
    }
}

/**
 * Opening a preview only stores the version in previewState; whatever reads that state shows it,
 * and setting it again to another version replaces it.
 */
internal class OutputVersionPreviewAction(
    private val version: EpisodeOutputVersion,
    private val project: VideoProject,
    private val previewState: MutableState<EpisodeOutputVersion?>,
) : () -> Unit {
    override fun invoke() {
        previewState.value = version
    }
}

/** Asks for confirmation first: the version id waits in the state for DeleteOutputVersionAction. */
internal class OutputVersionDeleteAction(
    private val version: EpisodeOutputVersion,
    private val deletingVersionIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletingVersionIdState.value = version.id
    }
}

/** The shot's sound effect: pick an audio file, rename it, remove it. */
@Composable
internal fun ShotSoundEffectCard(
    shot: StoryboardShot,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    onRename: (String) -> Unit,
) {
    ProductionCard {
        // Shot order is zero-based, so the card shows it plus one: order 0 appears as shot 1.
        Text("分镜 ${shot.order + 1} 音效", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // A blank path is how "no sound effect" is stored, so this branch offers only the pick
        // action.
        if (shot.soundEffectPath.isBlank()) {
            Text("未添加音效", color = TextTertiary, fontSize = 10.sp)
            CardAction("选择音效", onPick)
        } else {
            // The edit buffer is keyed on the shot id and the stored name. Switching shots or
            // saving a rename resets it, while typing stays local until the name is saved.
            val name = remember(shot.id, shot.soundEffectName) { mutableStateOf(shot.soundEffectName) }
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("音效名称", fontSize = 10.sp) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // The name is trimmed only when saved, but the enable check compares the untrimmed
                // text. Typing "rain " over a stored "rain" therefore enables save, and the save
                // writes "rain" back.
                CardAction("保存名称", { onRename(name.value.trim()) }, enabled = name.value.isNotBlank() && name.value != shot.soundEffectName)
                CardAction("更换", onPick)
                CardAction("移除", onRemove, danger = true)
            }
        }
    }
}

/**
 * Starts the system picker for one shot. The shot id is written before launch so it is in place
 * when the picker's result arrives.
 */
internal class ShotSoundEffectPickAction(
    private val shot: StoryboardShot,
    private val soundEffectPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSoundEffectShotId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The picker's result callback reads which shot asked.
        pendingSoundEffectShotId.value = shot.id
        soundEffectPicker.launch("audio/*")
    }
}

/**
 * Clears the effect by writing an empty path and name. The card treats a blank path as "no sound
 * effect", then hands the workspace returned by the repository back to the screen.
 */
internal class ShotSoundEffectRemoveAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
) : () -> Unit {
    override fun invoke() {
        onWorkspaceChanged(repository.setShotSoundEffect(project.id, episode.id, shot.id, "", ""))
    }
}

/**
 * Renames the effect only. It writes back the sound effect path captured from the shot at
 * construction time together with the new name, so the action must be built from the current shot
 * to avoid restoring an older path.
 */
internal class ShotSoundEffectChangeAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
) : (String) -> Unit {
    override fun invoke(name: String) {
        onWorkspaceChanged(repository.setShotSoundEffect(project.id, episode.id, shot.id, shot.soundEffectPath, name))
    }
}

/**
 * The episode's export: the delivery preset, the background export's progress and message, and
 * export, cancel and log actions.
 */
@Composable
internal fun OutputExportCard(
    episode: DramaEpisode,
    isExporting: Boolean,
    onUpdatePreset: (String) -> Unit,
    onShowExportLogs: () -> Unit,
    onCancelExport: () -> Unit,
    onExport: () -> Unit,
) {
    ProductionCard {
        Text("成片导出", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // One button per output preset. The current preset is prefixed with a check mark, and
            // switching presets is locked while an export runs.
            EpisodeOutputPreset.options.forEach { preset ->
                CardAction(
                    (if (episode.outputPreset == preset) "✓ " else "") + EpisodeOutputPreset.label(preset),
                    { onUpdatePreset(preset) },
                    enabled = !isExporting,
                )
            }
        }
        // The bar shows when either the local flag or the stored status says an export is running.
        // The stored percentage is clamped to 0–100 and scaled: 150 shows a full bar, -5 an empty
        // one, and 40 shows 0.4.
        if (isExporting || episode.outputStatus == "exporting") {
            LinearProgressIndicator(
                progress = { episode.outputProgress.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(3.dp),
                color = Purple700,
            )
        }
        if (episode.outputMessage.isNotBlank()) {
            Text(
                episode.outputMessage,
                color = if (episode.outputStatus == "failed") AccentRed else TextTertiary,
                fontSize = 10.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            CardAction(if (isExporting) "导出中" else "开始导出", onExport, enabled = !isExporting)
            if (isExporting) CardAction("取消导出", onCancelExport, danger = true)
            // The log button is disabled until the episode has at least one export log line.
            CardAction("导出日志", onShowExportLogs, enabled = episode.outputLogLines.isNotEmpty())
        }
    }
}

/** What the export will hold: enabled clips, their length after trims, subtitles and music. */
@Composable
internal fun OutputSummaryCard(
    episode: DramaEpisode,
    clips: List<EpisodeTimelineClip>,
    shotById: Map<String, StoryboardShot>,
    preflight: OutputPreflight,
) {
    // Clips whose shot is missing from shotById are dropped here. That is why getValue below
    // cannot throw.
    val enabled = clips.filter { it.enabled && shotById.containsKey(it.shotId) }
    // A trim end of 0 plays to the end of the shot.
    val totalMs = enabled.sumOf { clip ->
        val shot = shotById.getValue(clip.shotId)
        // The measured video length is used when known, otherwise the planned seconds:
        // durationSeconds 5 with no video duration gives 5000 ms.
        val length = if (shot.videoDurationMs > 0) shot.videoDurationMs else shot.durationSeconds * 1000L
        ((if (clip.trimEndMs > clip.trimStartMs) clip.trimEndMs else length) - clip.trimStartMs).coerceAtLeast(0L)
    }
    ProductionCard {
        Text("成片概览", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "${enabled.size}/${clips.size} 个片段 · 约 ${totalMs / 1000} 秒 · " +
                (if (episode.subtitlesEnabled) "字幕开" else "字幕关") + " · " +
                (if (episode.bgmEnabled && episode.bgmPath.isNotBlank()) "背景音乐：${episode.bgmName.ifBlank { "已选择" }}" else "无背景音乐"),
            color = TextTertiary,
            fontSize = 10.sp,
        )
        // Readiness comes from preflight.ready, and the count shown covers errors only; warnings
        // are not counted here.
        Text(
            if (preflight.ready) "可以导出" else "导出前需处理 ${preflight.errors.size} 个问题",
            color = if (preflight.ready) AccentGreen else AccentRed,
            fontSize = 11.sp,
        )
    }
}

/** The export checks: errors block the export, warnings don't. */
@Composable
internal fun OutputQualityCard(preflight: OutputPreflight) {
    ProductionCard {
        Text("导出检查", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The green all-clear line appears only when both lists are empty. Otherwise errors are
        // listed first in red, then warnings.
        if (preflight.errors.isEmpty() && preflight.warnings.isEmpty()) {
            Text("未发现问题", color = AccentGreen, fontSize = 10.sp)
        }
        preflight.errors.forEach { Text("• $it", color = AccentRed, fontSize = 10.sp) }
        preflight.warnings.forEach { Text("• $it", color = TextTertiary, fontSize = 10.sp) }
    }
}

/** How much of the project's dialogue is voiced: lines, speakers, lines with audio. */
@Composable
internal fun DialogueMetrics(project: VideoProject, shots: List<StoryboardShot>) {
    // Only enabled lines with non-blank text are kept, so disabled or empty lines count toward
    // none of the three figures.
    val lines = shots.flatMap { shot -> shot.speechLines.filter { it.enabled && it.text.isNotBlank() } }
    // Blank speakers are skipped and repeated names count once, so two lines by the same speaker
    // give one speaker.
    val speakers = lines.map { it.speaker }.filter { it.isNotBlank() }.distinct()
    val voiced = lines.count { it.audioStatus == "completed" }
    // Characters without a voice are counted from the project's character list, not from the
    // speakers that appear in the lines.
    val unvoicedCharacters = project.characters.count { it.voiceProfileId.isBlank() }
    ProductionCard {
        Text("配音概览", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "${lines.size} 句台词 · ${speakers.size} 位说话人 · 已配音 $voiced 句" +
                if (unvoicedCharacters > 0) " · $unvoicedCharacters 个角色未设置音色" else "",
            color = TextTertiary,
            fontSize = 10.sp,
        )
    }
}

/** Each character's voice, with a button that opens the voice picker for it. */
@Composable
internal fun CharacterVoiceSection(
    project: VideoProject,
    voices: List<AudioVoicePreset>,
    onPickVoice: (DramaCharacter) -> Unit,
) {
    ProductionCard {
        Text("角色音色", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (project.characters.isEmpty()) Text("项目还没有角色", color = TextTertiary, fontSize = 10.sp)
        project.characters.forEach { character ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(character.name, color = TextPrimary, fontSize = 12.sp)
                    // A matching preset's display name is shown first, then the raw voice profile
                    // id, then the "not set" text when the id is blank.
                    Text(
                        voices.firstOrNull { it.voiceId == character.voiceProfileId }?.name
                            ?: character.voiceProfileId.ifBlank { "未设置音色" },
                        color = TextTertiary,
                        fontSize = 10.sp,
                    )
                }
                CardAction("选择音色", { onPickVoice(character) })
            }
        }
    }
}

/** The narrator's voice and the episode's background music with the music and dialogue levels. */
@Composable
internal fun NarratorAndBgmSection(
    project: VideoProject,
    episode: DramaEpisode,
    voiceName: String,
    onPickVoice: () -> Unit,
    onClearVoice: () -> Unit,
    onPickBgm: () -> Unit,
    onClearBgm: () -> Unit,
    onEpisodeChanged: (DramaEpisode) -> Unit,
) {
    ProductionCard {
        Text("旁白与背景音乐", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "旁白音色：" + voiceName.ifBlank { project.narratorVoiceProfileId.ifBlank { "未设置" } },
                modifier = Modifier.weight(1f),
                color = TextTertiary,
                fontSize = 11.sp,
            )
            CardAction("选择", onPickVoice)
            // Clearing is offered only when a narrator voice id is stored.
            if (project.narratorVoiceProfileId.isNotBlank()) CardAction("清除", onClearVoice, danger = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "背景音乐：" + if (episode.bgmPath.isBlank()) "未选择" else episode.bgmName.ifBlank { "已选择" },
                modifier = Modifier.weight(1f),
                color = TextTertiary,
                fontSize = 11.sp,
            )
            CardAction(if (episode.bgmPath.isBlank()) "选择" else "更换", onPickBgm)
            if (episode.bgmPath.isNotBlank()) CardAction("移除", onClearBgm, danger = true)
        }
        if (episode.bgmPath.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("混入成片", modifier = Modifier.weight(1f), color = TextTertiary, fontSize = 11.sp)
                // Toggling writes a copy of the episode at once, unlike the sliders below.
                Switch(checked = episode.bgmEnabled, onCheckedChange = { onEpisodeChanged(episode.copy(bgmEnabled = it)) })
            }
            // Levels are stored when the slider is let go.
            val bgmVolume = remember(episode.id, episode.bgmVolume) { mutableStateOf(episode.bgmVolume) }
            // Both buffers are keyed on the episode id and the stored level, so a newly stored
            // value or another episode resets what the slider shows.
            val dialogueVolume = remember(episode.id, episode.dialogueVolume) { mutableStateOf(episode.dialogueVolume) }
            // The percentage truncates: a level of 0.555 shows 55%.
            Text("背景音乐音量 ${(bgmVolume.value * 100).toInt()}%", color = TextTertiary, fontSize = 10.sp)
            // This slider uses the default 0–1 range, while the dialogue slider below allows 0–2,
            // so dialogue can be shown at up to 200%.
            Slider(
                value = bgmVolume.value,
                onValueChange = { bgmVolume.value = it },
                onValueChangeFinished = { onEpisodeChanged(episode.copy(bgmVolume = bgmVolume.value)) },
            )
            Text("对白音量 ${(dialogueVolume.value * 100).toInt()}%", color = TextTertiary, fontSize = 10.sp)
            Slider(
                value = dialogueVolume.value,
                onValueChange = { dialogueVolume.value = it },
                valueRange = 0f..2f,
                onValueChangeFinished = { onEpisodeChanged(episode.copy(dialogueVolume = dialogueVolume.value)) },
            )
        }
    }
}

/** A labelled text field of the audio editors. */
@Composable
internal fun AudioTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean = false,
    minLines: Int = 1,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 10.sp) },
        singleLine = singleLine,
        minLines = minLines,
        modifier = modifier,
        colors = videoFieldColors(),
    )
}

/** A section title with its note, above the batch queue. */
@Composable
internal fun GenerationSectionHeader(title: String, subtitle: String) {
    Column {
        Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = TextTertiary, fontSize = 10.sp)
    }
}

/** A filter pill of the batch queue. */
@Composable
internal fun GenerationPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // The minimum width gives short filter labels a common minimum size.
    AudioPill(label, selected, Modifier.widthIn(min = 64.dp), onClick)
}

/** A selectable pill of the audio editors. */
@Composable
internal fun AudioPill(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping comes before the background, border and clickable, so the fill and touch ripple
    // follow the rounded shape. Padding is applied after clickable, so the padded area is tappable
    // too.
    Text(
        label,
        color = if (selected) androidx.compose.ui.graphics.Color.White else TextPrimary,
        fontSize = 11.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Purple700 else CardBackground)
            .border(1.dp, if (selected) Purple700 else CardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
    )
}

/**
 * One shot's dubbing: its speech lines with their voices and audio, splitting the shot's dialogue
 * into lines, and voicing one line or the whole shot.
 */
@Composable
internal fun DialogueShotCard(
    shot: StoryboardShot,
    isGenerating: Boolean,
    generatingLineIds: Set<String>,
    onGenerate: () -> Unit,
    onAddLine: () -> Unit,
    onRegenerate: () -> Unit,
    onEditLine: (ShotSpeechLine) -> Unit,
    onRemoveLine: (ShotSpeechLine) -> Unit,
    onPickVoice: (ShotSpeechLine) -> Unit,
    onPreviewShot: () -> Unit,
    onGenerateAudio: (ShotSpeechLine) -> Unit,
    onArchiveShot: () -> Unit,
) {
    ProductionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A shot without a title falls back to its visual prompt, cut to one line with an
            // ellipsis.
            Text(
                "分镜 ${shot.order + 1} · ${shot.title.ifBlank { shot.visualPrompt }}",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                when {
                    isGenerating || shot.audioStatus == "generating" -> "配音中"
                    shot.audioStatus == "completed" -> "已配音"
                    shot.audioStatus == "failed" -> "配音失败"
                    else -> "未配音"
                },
                color = batchStatusColor(shot.audioStatus),
                fontSize = 11.sp,
            )
        }
        if (shot.audioErrorMessage.isNotBlank()) Text(shot.audioErrorMessage, color = AccentRed, fontSize = 10.sp)
        if (shot.speechLines.isEmpty()) {
            Text("还没有逐句对白", color = TextTertiary, fontSize = 10.sp)
        }
        shot.speechLines.forEach { line ->
            Column(modifier = Modifier.padding(top = 6.dp)) {
                Text(
                    "${line.speaker.ifBlank { SpeechLineType.label(line.type) }}：${line.text}",
                    color = if (line.enabled) TextPrimary else TextTertiary,
                    fontSize = 12.sp,
                )
                Text(
                    listOf(
                        "音色 " + line.voiceProfileId.ifBlank { "未设置" },
                        if (line.id in generatingLineIds) "配音中" else if (line.audioStatus == "completed") "已配音" else if (line.audioStatus == "failed") "配音失败" else "未配音",
                    ).joinToString(" · "),
                    color = TextTertiary,
                    fontSize = 10.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    CardAction("编辑", { onEditLine(line) })
                    CardAction("音色", { onPickVoice(line) })
                    // Voicing one line is blocked while that line is in flight or while the whole
                    // shot is being voiced.
                    CardAction("生成配音", { onGenerateAudio(line) }, enabled = line.id !in generatingLineIds && !isGenerating)
                    CardAction("删除", { onRemoveLine(line) }, danger = true)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // The split button calls onGenerate when the shot has no lines yet, and onRegenerate
            // once lines exist.
            if (shot.speechLines.isEmpty()) CardAction("拆分台词", onGenerate) else CardAction("重新拆分", onRegenerate)
            CardAction("添加台词", onAddLine)
            CardAction("请求预览", onPreviewShot, enabled = shot.speechLines.isNotEmpty())
            // Whole-shot dubbing goes through onArchiveShot. Like preview it needs at least one
            // line, and it is also blocked while the shot is generating.
            CardAction("整段配音", onArchiveShot, enabled = shot.speechLines.isNotEmpty() && !isGenerating)
        }
    }
}

/** A shot's lip sync: its mode and dubbing, with audio-driven lip sync and the shot's dubbing. */
@Composable
internal fun LipSyncShotCard(
    shot: StoryboardShot,
    onLipSync: () -> Unit,
    onAudio: () -> Unit,
) {
    // Generation is read only from the stored audioStatus, and it disables both buttons.
    val generating = shot.audioStatus == "generating"
    ProductionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "分镜 ${shot.order + 1} · 口型",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(com.calsatec.model.ShotLipSyncMode.label(shot.lipSyncMode), color = TextTertiary, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            CardAction("配音驱动口型", onLipSync, enabled = !generating)
            CardAction(if (generating) "配音中" else "生成分镜配音", onAudio, enabled = !generating)
        }
    }
}

/** The episode the output stage works on, with a menu of the project's episodes. */
@Composable
internal fun OutputEpisodeBar(
    episode: DramaEpisode,
    episodes: List<DramaEpisode>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onEpisodeSelected: (DramaEpisode) -> Unit,
) {
    ProductionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前剧集：${episode.title}", color = TextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            androidx.compose.foundation.layout.Box {
                // Switching is disabled when the project has one episode or none. The Box anchors
                // the dropdown to this button.
                CardAction("切换剧集", { onExpandedChange(true) }, enabled = episodes.size > 1)
                androidx.compose.material3.DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
                    episodes.forEach { item ->
                        androidx.compose.material3.DropdownMenuItem(text = { Text(item.title) }, onClick = { onEpisodeSelected(item) })
                    }
                }
            }
        }
    }
}

/**
 * A row whose delete action is revealed by swiping it left (and hidden by swiping right); one row
 * of the list is revealed at a time, the one whose key is revealedKey.
 */
@Composable
internal fun SwipeRevealDeleteItem(
    key: String,
    revealedKey: String?,
    onRevealedKeyChange: (String?) -> Unit,
    actionEnabled: Boolean,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Revealed is derived from the shared key, so revealing one row hides every other row that
    // reads the same revealedKey.
    val revealed = revealedKey == key
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().pointerInput(key) {
            // Each drag event is judged on its own, not as a sum: a step of -10 px reveals, +10 px
            // hides, and steps within ±8 px change nothing.
            detectHorizontalDragGestures { _, dragAmount ->
                if (dragAmount < -8f) onRevealedKeyChange(key) else if (dragAmount > 8f) onRevealedKeyChange(null)
            }
        },
    ) {
        Column(modifier = Modifier.weight(1f)) { content() }
        if (revealed) {
            // The reveal is cleared before deleting, so revealedKey does not keep the key of a
            // removed row.
            CardAction("删除", { onRevealedKeyChange(null); onDelete() }, enabled = actionEnabled, danger = true)
        }
    }
}

/** A merged part of the episode (batches merged into one video) with its batches and shots. */
@Composable
internal fun EpisodeOutputWithHistoryCard(
    partOutput: VideoPartOutput,
    project: VideoProject,
    onPlayShot: (StoryboardShot) -> Unit,
) {
    ProductionCard {
        Text(partOutput.name, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The counts come from the id lists stored on the part output, not from the batches or
        // shots themselves.
        Text(
            "${partOutput.batchIds.size} 个批次 · ${partOutput.shotIds.size} 个分镜 · ${project.title}",
            color = TextTertiary,
            fontSize = 10.sp,
        )
        // The part is wrapped in a StoryboardShot carrying its id, name and local path as
        // resultVideoPath, so the shot player can play it. The button is enabled only while that
        // file exists.
        CardAction(
            "播放",
            { onPlayShot(StoryboardShot(id = partOutput.id, title = partOutput.name, resultVideoPath = partOutput.localPath)) },
            enabled = java.io.File(partOutput.localPath).exists(),
        )
    }
}
