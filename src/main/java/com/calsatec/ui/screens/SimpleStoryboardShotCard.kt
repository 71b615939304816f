/*
 * Shows one storyboard shot as an editable card and writes edits back through
 * VideoProjectRepository, passing each returned workspace to the caller. The typed prompt lives in
 * local TextFieldValue state. persistPrompt reloads the newest stored shot, rebuilds it from that
 * text with StoryboardPromptComposer, and merges it with the stored copy inside
 * repository.updateShot. generateShot and previewRequest run that save before handing off, so
 * generation and preview work from the typed prompt. The mention helpers keep "@name" tokens
 * whole: one inserts a token at the cursor, the other turns a partial deletion into removal of the
 * entire token, and the card's dialogs open and close through boolean or nullable state holders it
 * owns.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.StoryboardPromptComposer
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textSecondary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary
import com.calsatec.ui.theme.surfaceColor
import java.io.File
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.DarkBackground2
import com.calsatec.ui.theme.TextPrimary
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.accentGreen
import androidx.compose.ui.text.TextRange
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.calsatec.model.GeneratedImage

/**
 * Thin accessors over Compose state holders. A read made through them during composition is still
 * recorded by the snapshot system, so changing a flag recomposes the card just as a direct .value
 * read would.
 */
private fun readHasPromptDraft(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasPromptDraft(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowMentionPicker(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowMentionPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads use intValue, so the int is not boxed the way a MutableState<Int> would box it.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readTextField(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun readShowReferencePicker(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowReferencePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowFramePicker(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowFramePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowCandidates(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowCandidates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShotFrameTarget(state: MutableState<ShotFrameTarget>): ShotFrameTarget = state.value

private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagH(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagI(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagI(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString(state: MutableState<String>): String = state.value

private fun readVideoReferenceAsset(state: MutableState<VideoReferenceAsset?>): VideoReferenceAsset? = state.value

private fun readStringB(state: MutableState<String?>): String? = state.value

private fun readShotVideoCandidate(state: MutableState<ShotVideoCandidate?>): ShotVideoCandidate? = state.value

private fun readShotVideoCandidateB(state: MutableState<ShotVideoCandidate?>): ShotVideoCandidate? = state.value

private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagK(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagK(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringC(state: MutableState<String?>): String? = state.value

private fun readFlagL(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagL(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Saves the typed prompt into the stored shot and returns the shot as written. The shot and
 * project passed in may be stale, so both are reloaded first; the passed values supply the ids and
 * act only as fallbacks. With showToast false, which the generate and preview paths use, no toast
 * appears and the draft flag is left unchanged.
 */
private fun persistPrompt(
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    initialShot: StoryboardShot,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    promptText: MutableState<TextFieldValue>,
    hasPromptDraft: MutableState<Boolean>,
    showToast: Boolean = true,
): StoryboardShot {
    // If the loaded workspace no longer holds this project, the caller's copy is used, so the rest
    // of the method still runs against something.
    val latestProject = repository.load().projects.firstOrNull { it.id == initialProject.id } ?: initialProject
    // Null when the episode id is absent from the project; the shot lookup below then falls back
    // to the shot passed in.
    val latestEpisode = latestProject.episodes.firstOrNull { it.id == episodeId }
    val latestShot = latestEpisode?.shots?.firstOrNull { it.id == initialShot.id } ?: initialShot
    // Detection runs on the raw typed text, before any metadata is embedded. Its result is used
    // only when the stored duration mode is auto.
    val detectedDuration = StoryboardPromptComposer.detectPromptDuration(readTextField(promptText).text)
    // Saving counts as approving the shot. reviewStatus becomes approved, and generateShot checks
    // that field to decide whether a save is still needed.
    val manuallyEditedShot = StoryboardPromptComposer.applyPromptParameters(
        latestShot.copy(
            visualPrompt = readTextField(promptText).text,
            reviewStatus = "approved",
        ),
    )
    // In auto mode a detected duration wins, and the stored seconds apply only when nothing is
    // detected. For example, stored 5 with 8 detected gives 8, and stored 5 with nothing detected
    // gives 5. Any other mode keeps the seconds produced by applyPromptParameters.
    val effectiveDurationSeconds = if (latestShot.durationMode == "auto") {
        detectedDuration?.effectiveSeconds ?: latestShot.durationSeconds
    } else {
        manuallyEditedShot.durationSeconds
    }
    // Metadata is embedded from a copy that carries the stored duration mode, so the mode the user
    // chose is what gets written, whatever applyPromptParameters produced. syncReferences is given
    // the reloaded project, not the composable's copy.
    val synced = StoryboardPromptComposer.syncReferences(
        manuallyEditedShot.copy(
            visualPrompt = StoryboardPromptComposer.embedVideoParameterMetadata(
                readTextField(promptText).text,
                manuallyEditedShot.copy(durationMode = latestShot.durationMode),
            ),
            durationSeconds = effectiveDurationSeconds,
            durationMode = latestShot.durationMode,
        ),
        latestProject,
    )
    // Debug trace. It counts '@' characters in the typed prompt and logs the reference lists
    // before and after syncing, under the card's tag.
    Log.d(
        assetTraceTag,
        "persistPrompt shot=${initialShot.id} mentions=${readTextField(promptText).text.count { it == '@' }} " +
            "latestRefs=${latestShot.referenceAssetIds} latestManual=${latestShot.manualReferenceAssetIds} " +
            "syncedRefs=${synced.referenceAssetIds} syncedManual=${synced.manualReferenceAssetIds}",
    )
    // Captures the shot built inside the update lambda. It stays null if updateShot never runs the
    // lambda, and the locally synced shot is returned instead.
    var savedShot: StoryboardShot? = null
    val updatedWorkspace = repository.updateShot(
        initialProject.id,
        episodeId,
        initialShot.id,
    ) { currentShot ->
        // Merge with the stored shot, keeping first/last frame references out of the general reference lists.
        val frameReferenceIds = setOf(
            currentShot.firstFrameReferenceAssetId,
            currentShot.lastFrameReferenceAssetId,
        ).filter { it.isNotBlank() }.toSet()
        // Stored ids come first, then synced ids; duplicates are dropped and frame ids removed.
        // Example: stored [a, f1], synced [a, b], first frame f1 gives [a, b].
        val preservedReferenceAssetIds =
            (currentShot.referenceAssetIds + synced.referenceAssetIds)
                .filterNot(frameReferenceIds::contains)
                .distinct()
        // These are maps keyed by asset id, as MentionPickerDialog's referenceNames parameter
        // shows. With +, a synced name replaces the stored one for the same id, and stored-only
        // entries are kept.
        val preservedReferenceAssetNames =
            currentShot.referenceAssetNames + synced.referenceAssetNames
        // Manual ids follow the same rule as the general list: union in stored-then-synced order,
        // no repeats, no frame ids.
        val preservedManualReferenceAssetIds =
            (currentShot.manualReferenceAssetIds + synced.manualReferenceAssetIds)
                .filterNot(frameReferenceIds::contains)
                .distinct()

        // Frame ids come from the stored shot. A first or last frame set after the card last
        // loaded is therefore kept, not overwritten by the older value in synced.
        synced.copy(
            referenceAssetIds = preservedReferenceAssetIds,
            referenceAssetNames = preservedReferenceAssetNames,
            manualReferenceAssetIds = preservedManualReferenceAssetIds,
            firstFrameReferenceAssetId = currentShot.firstFrameReferenceAssetId,
            lastFrameReferenceAssetId = currentShot.lastFrameReferenceAssetId,
            updatedAt = System.currentTimeMillis(),
        ).also {
            savedShot = it
            Log.d(
                assetTraceTag,
                "persistPrompt merged shot=${currentShot.id} " +
                    "refs=${it.referenceAssetIds} manual=${it.manualReferenceAssetIds} " +
                    "first=${it.firstFrameReferenceAssetId} last=${it.lastFrameReferenceAssetId}",
            )
        }
    }
    // The caller receives the updated workspace on every save, silent or not.
    onWorkspaceDelta(updatedWorkspace)
    // Only the explicit save button passes showToast true. It is therefore the only path here that
    // clears the draft flag and confirms with a toast.
    if (showToast) {
        writeHasPromptDraft(
            state = hasPromptDraft,
            value = false,
        )
        Toast.makeText(context, "分镜提示词已保存", Toast.LENGTH_SHORT).show()
    }
    return savedShot ?: synced
}

/**
 * Saves silently only when the typed text differs from the stored prompt or the shot is not yet
 * approved, then starts generation. updateShot returns the workspace directly, so the save has
 * finished before onGenerateShot runs.
 */
internal fun generateShot(
    shot: StoryboardShot,
    onGenerateShot: () -> Unit,
    promptText: MutableState<TextFieldValue>,
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    hasPromptDraft: MutableState<Boolean>,
) {
    if (readTextField(promptText).text != shot.visualPrompt || shot.reviewStatus != "approved") {
        persistPrompt(repository, initialProject, shot, assetTraceTag, episodeId, onWorkspaceDelta, context, promptText, hasPromptDraft, showToast = false)
    }
    onGenerateShot()
}

/**
 * Always saves silently, then passes the shot as returned by persistPrompt (not the composable's
 * copy) to the preview callback. The preview therefore sees the merged references and the embedded
 * prompt.
 */
internal fun previewRequest(
    onPreviewRequest: (StoryboardShot) -> Unit,
    repository: VideoProjectRepository,
    initialProject: VideoProject,
    shot: StoryboardShot,
    assetTraceTag: String,
    episodeId: String,
    onWorkspaceDelta: (VideoWorkspace) -> Unit,
    context: Context,
    promptText: MutableState<TextFieldValue>,
    hasPromptDraft: MutableState<Boolean>,
) {
    onPreviewRequest(persistPrompt(repository, initialProject, shot, assetTraceTag, episodeId, onWorkspaceDelta, context, promptText, hasPromptDraft, showToast = false))
}

// Auto-generated shot names ("分镜 N" / "镜头 N") are replaced by the shot's current position.
private val DefaultShotCardNamePattern = Regex("""^(?:分镜|镜头)\s*\d+$""")

/**
 * A blank title, or one matching the default pattern, shows the one-based position instead.
 * Example: order 2 with title "镜头 7" shows "分镜 3". A custom title is shown trimmed.
 */
internal fun displayShotCardName(shot: StoryboardShot): String {
    val title = shot.title.trim()
    return if (title.isBlank() || DefaultShotCardNamePattern.matches(title)) "分镜 ${shot.order + 1}" else title
}

/**
 * A compact outlined pill for the candidate rows. Background and border both derive from the one
 * color at different alphas, so one parameter sets the whole look.
 */
@Composable
private fun CandidateActionButton(
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .height(27.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(color.copy(alpha = 0.08f))
            .border(1.dp, color.copy(alpha = 0.58f), RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun ShotDurationAction(mode: String, seconds: Int, autoDetectedSeconds: Int?, onClick: () -> Unit) {
    val value = if (mode == "auto") autoDetectedSeconds?.let { "时长：自动·${it}秒" } ?: "时长：自动" else "时长：${seconds}秒"
    Box(
        modifier = Modifier
            .widthIn(min = 66.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(value, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Removes any existing duration marker from the prompt and appends the requested one as its last line.
internal fun replaceShotDurationPrompt(prompt: String, mode: String, seconds: Int): String {
    // Matches a duration or seconds marker with an optional colon, followed by auto or a
    // one-to-three-digit number with an optional seconds sign. Case is ignored, so "AUTO" also
    // matches.
    val durationLinePattern = Regex(
        "(?:时长|秒数)\\s*[：:]?\\s*(?:自动|auto|\\d{1,3}\\s*秒?)",
        RegexOption.IGNORE_CASE
    )
    // Only the marker text is removed, not its whole line, so other words on that line stay. Lines
    // left empty are dropped together with any blank lines already in the prompt, and trailing
    // spaces are trimmed.
    val lines = prompt
        .replace(durationLinePattern, "")
        .lines()
        .map { it.trimEnd() }
        .filter { it.isNotBlank() }
        .toMutableList()
    // Custom seconds are clamped to 2..999. Example: "走进房间\n时长：5秒" with custom 1 becomes
    // "走进房间\n时长：2秒", and 1000 would be written as 999.
    lines += if (mode == "auto") {
        "时长：自动"
    } else {
        "时长：${seconds.coerceIn(2, 999)}秒"
    }
    return lines.joinToString("\n").trim()
}
@Composable
private fun SourceChoiceRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Add, contentDescription = null, tint = purple700)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textTertiary, fontSize = 9.sp)
        }
    }
}
/**
 * The library is every reference asset linked from any character or project asset, minus assets
 * whose role is shot, first_frame or last_frame. Assets with no such link never appear, and
 * distinctBy keeps the first asset for each id.
 */
private fun projectLibraryReferenceAssets(project: VideoProject): List<VideoReferenceAsset> {
    val assetIds = (project.characters.flatMap { it.referenceAssetIds } + project.projectAssets.flatMap { it.referenceAssetIds }).toSet()
    return project.referenceAssets
        .filter { it.id in assetIds && it.role !in setOf("shot", "first_frame", "last_frame") }
        .distinctBy { it.id }
}

// Labelled upload slot for a reference asset: an add prompt when empty, or an
// image preview with rename and clear controls once an asset is set.

@Composable
private fun FrameUploadSlot(
    label: String,
    asset: VideoReferenceAsset?,
    modifier: Modifier,
    onAdd: () -> Unit,
    onPreview: () -> Unit,
    onRename: (VideoReferenceAsset) -> Unit,
    onClear: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // An empty slot adds on tap; a filled slot previews. The clear and rename boxes are drawn
        // later in the same Box, so they sit above the image and take their own taps before the
        // slot's handler.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(surfaceColor(Color(0xFF1B1C1F)))
                .border(1.dp, if (asset == null) CardBorder else Purple700.copy(alpha = 0.72f), RoundedCornerShape(7.dp))
                .clickable {
                    if (asset == null) onAdd() else onPreview()
                },
        ) {
            if (asset == null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "上传" + label, modifier = Modifier.size(19.dp), tint = Purple700)
                    Text("上传" + label, color = TextTertiary, fontSize = 9.sp)
                }
            } else {
                // The image is loaded from the asset's local file path, and the label strip is
                // drawn over its bottom-left corner.
                AsyncImage(
                    model = File(asset.localPath),
                    contentDescription = asset.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Text(
                    label,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(topEnd = 5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(17.dp)
                        .clip(RoundedCornerShape(bottomStart = 4.dp))
                        .background(Color.Black.copy(alpha = 0.62f))
                        .clickable { onClear() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, contentDescription = "删除" + label, modifier = Modifier.size(10.dp), tint = AccentRed) }
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(17.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp))
                        .background(Color.Black.copy(alpha = 0.62f))
                        .clickable { onRename(asset) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Edit, contentDescription = "编辑" + label + "名称", modifier = Modifier.size(10.dp), tint = Color.White) }
            }
        }
    }
}

// Lets the user pick one image from the project's library as a frame reference.
@Composable
private fun FrameReferenceLibraryPickerDialog(
    project: VideoProject,
    currentAssetId: String?,
    onDismiss: () -> Unit,
    onSelected: (VideoReferenceAsset) -> Unit
) {
    val assets = projectLibraryReferenceAssets(project)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("从素材库选择", color = TextPrimary, fontSize = 14.sp)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                if (assets.isEmpty()) {
                    Text("素材库暂无图片", color = TextTertiary, fontSize = 11.sp)
                }
                assets.forEach { asset ->
                    val selected = asset.id == currentAssetId
                    val borderColor = if (selected) Purple700 else CardBorder
                    val rowModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) Purple700.copy(alpha = 0.16f) else CardBackground)
                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                        .clickable { onSelected(asset) }
                        .padding(6.dp)
                    Row(
                        modifier = rowModifier,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(
                            model = File(asset.localPath),
                            contentDescription = asset.name,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            asset.name,
                            color = TextPrimary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        if (selected) {
                            Icon(Icons.Filled.Done, contentDescription = null, tint = AccentGreen, modifier = Modifier.size(17.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("完成") }
        },
        containerColor = DarkBackground2
    )
}

// Lists the project's library images in a scrollable row and lets the user
// select some before confirming.
@Composable
private fun ReferenceLibraryPickerDialog(
    project: VideoProject,
    selectedIds: Set<String>,
    onDismiss: () -> Unit,
    onSelected: (List<String>) -> Unit
) {
    val assets: List<VideoReferenceAsset> = projectLibraryReferenceAssets(project)
    // Seeded from selectedIds when the dialog first composes. Later changes to selectedIds do not
    // reset it, and since the card removes the dialog when it closes, each reopening starts from
    // the shot's current links.
    var chosenAssetIds by remember { mutableStateOf(selectedIds) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSelected(chosenAssetIds.toList()) },
                colors = ButtonDefaults.buttonColors(containerColor = purple700)
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text("从素材库选择")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().horizontalScroll(
                    state = rememberScrollState()
                ),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                if (assets.isEmpty()) {
                    Text(
                        text = "\u7d20\u6750\u5e93\u6682\u65e0\u56fe\u7247",
                        color = textTertiary
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    assets.forEach { asset ->
                        val isSelected = chosenAssetIds.contains(asset.id)
                        Column(
                            modifier = Modifier.width(92.dp).clip(
                                RoundedCornerShape(8.dp)
                            ).background(
                                if (isSelected) purple700.copy(alpha = 0.15f) else cardBackground
                            ).border(
                                1.dp,
                                if (isSelected) purple700 else cardBorder,
                                RoundedCornerShape(8.dp)
                            ).clickable {
                                // Toggle this asset in the current selection
                                chosenAssetIds = if (isSelected) {
                                    chosenAssetIds - asset.id
                                } else {
                                    chosenAssetIds + asset.id
                                }
                            }.padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            AsyncImage(
                                model = File(asset.localPath),
                                contentDescription = asset.name,
                                modifier = Modifier.size(78.dp).clip(
                                    RoundedCornerShape(6.dp)
                                ),
                                contentScale = ContentScale.Crop
                            )
                            Text(
                                text = asset.name,
                                color = textSecondary,
                                fontSize = 9.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        },
        containerColor = darkBackground2
    )
}

// Dialog listing the character, asset and reference names that can be mentioned,
// filtered by the allowed and excluded reference ids.

@Composable
private fun MentionPickerDialog(
    project: VideoProject,
    allowedReferenceIds: Set<String> = emptySet(),
    excludedReferenceIds: Set<String> = emptySet(),
    referenceNames: Map<String, String> = emptyMap(),
    extraNames: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit
) {
    // Characters and project assets appear only when one of their reference ids is in
    // allowedReferenceIds. With the default empty set none qualify, and the card passes no allowed
    // ids, so its list comes from extraNames alone.
    val characterNames = project.characters
        .filter { it.referenceAssetIds.any(allowedReferenceIds::contains) }
        .map { it.name }
    val assetNames = project.projectAssets
        .filter { it.referenceAssetIds.any(allowedReferenceIds::contains) }
        .map { it.name }
    // A non-blank per-shot name in referenceNames overrides the asset's own name.
    val referenceAssetNames = project.referenceAssets
        .filter { it.id in allowedReferenceIds && it.id !in excludedReferenceIds }
        .map { referenceNames[it.id]?.takeIf(String::isNotBlank) ?: it.name }
    // extraNames come first, so they lead the list's order. Blank names are dropped, and repeats
    // keep their first position.
    val allNames = (extraNames + characterNames + assetNames + referenceAssetNames)
        .filter { it.isNotBlank() }
        .distinct()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("选择引用") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (allNames.isEmpty()) {
                    Text("当前项目没有可引用的角色或素材", color = textTertiary)
                }
                // Each row shows the name with "@", but onSelected gets the bare name;
                // replaceMentionAtCursor adds the "@" back.
                allNames.forEach { name ->
                    Text(
                        "@$name",
                        color = accentGreen,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelected(name) }
                            .padding(8.dp)
                    )
                }
            }
        },
        containerColor = darkBackground2
    )
}

@Composable
private fun SimpleShotAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    color: Color = textSecondary
) {
    // When disabled, the action is drawn in a faint tertiary color and ignores taps.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 7.dp), color = if (enabled) color else textTertiary.copy(0.35f),
        fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

private fun replaceMentionAtCursor(value: TextFieldValue, name: String): TextFieldValue {
    // The selection end is clamped to the text length, so a stale selection cannot index past the
    // text.
    val cursor = value.selection.end.coerceIn(0, value.text.length)
    val prefix = value.text.substring(0, cursor)
    // Finds the '@' that starts the run of non-space, non-punctuation characters ending at the
    // cursor. Without one, start equals the cursor and the mention is simply inserted.
    val start = Regex("@[^@\\s，。,.！？!?；;：:]*$").find(prefix)?.range?.first ?: cursor
    // If the full name already follows the cursor, ignoring case, it is absorbed into the replaced
    // range so it is not written twice.
    val end = if (value.text.regionMatches(cursor, name, 0, name.length, ignoreCase = true)) cursor + name.length else cursor
    // A space is added only when the mention would end the text or be followed directly by a
    // non-whitespace character.
    val replacement = "@$name" + if (end >= value.text.length || !value.text[end].isWhitespace()) " " else ""
    val text = value.text.replaceRange(start, end, replacement)
    // The cursor goes just past the inserted mention and its space, clamped to the new length.
    return TextFieldValue(text, selection = TextRange((start + replacement.length).coerceAtMost(text.length)))
}

// Matches "@name" for any of the given names, followed by whitespace, the end of the text or punctuation.
internal fun storyboardMentionRegex(names: List<String>): Regex? =
    if (names.isEmpty()) {
        // Null tells callers there is nothing to protect, and applyAtomicStoryboardMentionDeletion
        // then returns the edit unchanged.
        null
    } else {
        // Names are escaped, so regex characters in a name match literally. The lookahead makes a
        // shorter name fail when a letter follows, so the regex tries the next name. Example:
        // names [小, 小明] on "@小明 " match "@小明".
        val alternatives = names.joinToString("|") { Regex.escape(it) }
        Regex(
            "@(?:$alternatives)" +
                "(?=\\s|$|[，。,.！？!?；;：:()（）\\[\\]【】])",
            RegexOption.IGNORE_CASE
        )
    }

// When a deletion touches a mention, removes the whole mention (and one following whitespace) instead.
internal fun applyAtomicStoryboardMentionDeletion(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
    names: List<String>
): TextFieldValue {
    // With no mention names, the edit passes through untouched.
    val regex = storyboardMentionRegex(names) ?: return newValue
    return applyAtomicMentionDeletion(oldValue, newValue, regex)
}

/** The image prompt's form: a deletion touching an "@图N" reference removes the whole reference. */
internal fun applyAtomicReferenceDeletion(oldValue: TextFieldValue, newValue: TextFieldValue): TextFieldValue =
    applyAtomicMentionDeletion(oldValue, newValue, ImageReferenceRegex)

private fun applyAtomicMentionDeletion(oldValue: TextFieldValue, newValue: TextFieldValue, regex: Regex): TextFieldValue {
    if (newValue.text.length >= oldValue.text.length) return newValue
    val oldText = oldValue.text
    val newText = newValue.text
    // Length of the common prefix, which is where the deleted span begins in the old text.
    val prefixLength = oldText.zip(newText).takeWhile { (old, new) -> old == new }.size
    // The common suffix is capped by both remaining lengths, so prefix and suffix cannot overlap
    // in either string.
    val maximumSuffix = minOf(oldText.length - prefixLength, newText.length - prefixLength)
    val suffixLength = (0 until maximumSuffix).takeWhile { index ->
        oldText[oldText.lastIndex - index] == newText[newText.lastIndex - index]
    }.size
    // The deleted span in the old text is the half-open range from deletedStart to deletedEnd.
    val deletedStart = prefixLength
    val deletedEnd = oldText.length - suffixLength
    // Takes the first mention overlapping the deleted span, treating both as half-open ranges. The
    // result is rebuilt from oldText, removing exactly that mention, so untouched text is restored
    // around it.
    val mention = regex.findAll(oldText).firstOrNull { match ->
        deletedStart < match.range.last + 1 && deletedEnd > match.range.first
    } ?: return newValue

    // One whitespace character after the mention goes with it, so removing a mention does not
    // leave a double space.
    val deletionEnd = if (
        mention.range.last + 1 < oldText.length &&
        oldText[mention.range.last + 1].isWhitespace()
    ) {
        mention.range.last + 2
    } else {
        mention.range.last + 1
    }
    val text = oldText.removeRange(mention.range.first, deletionEnd)
    // The cursor moves to where the mention started, clamped to the new length.
    return TextFieldValue(
        text = text,
        selection = TextRange(minOf(mention.range.first, text.length))
    )
}

/**
 * One storyboard shot in the storyboard list: its prompt (with @ mentions of characters and
 * assets), duration, first/last frame references, reference images and generated video
 * candidates, with move, duplicate, delete, preview and generate actions.
 */
@Composable
internal fun SimpleStoryboardShotCard(
    repository: VideoProjectRepository,
    project: VideoProject,
    episodeId: String,
    shot: StoryboardShot,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onPreviewImage: (StoryboardShot) -> Unit,
    onGenerateImage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val assetTraceTag = "StoryboardShotCard"
    // Keyed on the shot id and the stored prompt. When a save or another writer changes
    // visualPrompt, the field resets to the stored text and the cursor returns to the start.
    val promptText = remember(shot.id, shot.visualPrompt) { mutableStateOf(TextFieldValue(shot.visualPrompt)) }
    // Keyed on the id only, so a reload of the stored prompt does not reset it; it is recomputed
    // on the next edit.
    val hasPromptDraft = remember(shot.id) { mutableStateOf(false) }
    val showMentionPicker = remember { mutableStateOf(false) }
    val showReferencePicker = remember { mutableStateOf(false) }
    val showFramePicker = remember { mutableStateOf(false) }
    val showCandidates = remember { mutableStateOf(false) }
    // Shared by both frame slots' add handlers and read by the frame picker to decide which frame
    // gets set.
    val frameTarget = remember { mutableStateOf(ShotFrameTarget.FIRST) }
    val previewAsset = remember { mutableStateOf<VideoReferenceAsset?>(null) }
    val renamingAsset = remember { mutableStateOf<VideoReferenceAsset?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    val discardingCandidate = remember { mutableStateOf<ShotVideoCandidate?>(null) }
    val candidatePreview = remember { mutableStateOf<CandidatePreview?>(null) }
    val shotNameDraft = remember { mutableStateOf("") }
    // Starts as the shot, and is reset to the current shot each time the editor opens, so edits
    // from a cancelled session do not carry over.
    val editorDraft = remember { mutableStateOf(shot) }
    val showShotEditor = remember { mutableStateOf(false) }
    // A cancelled pick yields a null uri and leaves the draft unchanged. Otherwise the repository
    // imports the image and the draft takes the returned path until the editor saves.
    val storyboardImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { repository.importStoryboardImage(it, shot.id) }?.let { path -> editorDraft.value = editorDraft.value.copy(storyboardImagePath = path) }
    }
    val storyboardPreviewShotId = remember { mutableStateOf<String?>(null) }
    // The duration states are copied from the shot again whenever the duration dialog opens, so
    // values from a cancelled dialog are thrown away.
    val durationModeState = remember { mutableStateOf(shot.durationMode) }
    val durationSecondsState = remember { mutableStateOf(shot.durationSeconds) }
    val showDurationSettings = remember { mutableStateOf(false) }
    val showShotNameEditor = remember { mutableStateOf(false) }
    // Recomputed only when the project changes: character names, then library asset names, with
    // blanks and repeats removed. The same list drives the mention picker and atomic deletion.
    val mentionNames = remember(project) {
        (project.characters.map { it.name } + projectLibraryReferenceAssets(project).map { it.name }).filter { it.isNotBlank() }.distinct()
    }
    // Ids missing from the project resolve to null, which shows an empty frame slot and leaves
    // that name out of the reference summary.
    val assetsById = project.referenceAssets.associateBy { it.id }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(11.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                displayShotCardName(shot),
                modifier = Modifier.weight(1f).clickable(onClick = ShotNameEditorOpenAction(shot, shotNameDraft, showShotNameEditor)),
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Status text and color come from the same shot status, so they always agree.
            Text(batchStatusText(shot.status), color = batchStatusColor(shot.status), fontSize = 10.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            SimpleShotAction("上移", canMoveUp, onMoveUp)
            SimpleShotAction("下移", canMoveDown, onMoveDown)
            // Copies the current shot into the editor draft before opening, so the editor starts
            // from stored values.
            SimpleShotAction("编辑", true, { editorDraft.value = shot; showShotEditor.value = true })
            SimpleShotAction("复制", true, onDuplicate)
            SimpleShotAction("删除", true, onDelete, AccentRed)
        }
        OutlinedTextField(
            value = promptText.value,
            onValueChange = { next ->
                promptText.value = applyAtomicStoryboardMentionDeletion(promptText.value, next, mentionNames)
                writeHasPromptDraft(hasPromptDraft, promptText.value.text != shot.visualPrompt)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("分镜提示词，输入 @ 引用角色或素材", fontSize = 12.sp) },
            textStyle = androidx.compose.ui.text.TextStyle(color = TextPrimary, fontSize = 12.sp),
            minLines = 3,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Disabled when the project offers no names to mention.
            SimpleShotAction("@ 引用", mentionNames.isNotEmpty(), { writeShowMentionPicker(showMentionPicker, true) })
            // The detected duration is recomputed from the typed text on each recomposition, so
            // the label follows typing before anything is saved.
            ShotDurationAction(
                shot.durationMode,
                shot.durationSeconds,
                StoryboardPromptComposer.detectPromptDuration(readTextField(promptText).text)?.effectiveSeconds,
            ) {
                // Opens the duration settings with the shot's mode and seconds.
                durationModeState.value = shot.durationMode
                durationSecondsState.value = shot.durationSeconds
                showDurationSettings.value = true
            }
            // The save button appears only while a draft is flagged. Saving through it shows a
            // toast and clears the flag.
            if (readHasPromptDraft(hasPromptDraft)) {
                SimpleShotAction("保存提示词", true, {
                    persistPrompt(repository, project, shot, assetTraceTag, episodeId, onWorkspaceChanged, context, promptText, hasPromptDraft)
                }, Purple700)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One upload slot per ShotFrameTarget entry. Every entry other than FIRST reads the
            // last-frame id.
            ShotFrameTarget.entries.forEach { target ->
                val assetId = if (target == ShotFrameTarget.FIRST) shot.firstFrameReferenceAssetId else shot.lastFrameReferenceAssetId
                FrameUploadSlot(
                    label = target.label,
                    asset = assetsById[assetId],
                    modifier = Modifier.weight(1f),
                    onAdd = if (target == ShotFrameTarget.FIRST) FirstFramePickerAction(frameTarget, showFramePicker) else SelectLastFrameTarget(frameTarget, showFramePicker),
                    onPreview = { previewAsset.value = assetsById[assetId] },
                    onRename = SelectAssetForRename(renamingAsset, renameDraft),
                    onClear = {
                        onWorkspaceChanged(repository.setShotFrameReference(project.id, episodeId, shot.id, null, target == ShotFrameTarget.FIRST))
                    },
                )
            }
        }
        // The storyboard image button is shown only when a path is stored; it opens the fullscreen
        // overlay further down.
        if (shot.storyboardImagePath.isNotBlank()) {
            SimpleShotAction("故事板参考图", true, { storyboardPreviewShotId.value = shot.id })
        }
        // The subtitle joins the names of linked assets that exist in the project. When none
        // resolve, it shows the prompt to pick from the library.
        SourceChoiceRow(
            "参考图 ${shot.referenceAssetIds.size} 张",
            shot.referenceAssetIds.mapNotNull { assetsById[it]?.name }.joinToString("、").ifBlank { "从项目素材库选择参考图" },
        ) { writeShowReferencePicker(showReferencePicker, true) }
        if (shot.videoCandidates.isNotEmpty()) {
            SimpleShotAction(
                if (readShowCandidates(showCandidates)) "收起候选视频" else "候选视频 ${shot.videoCandidates.size} 个",
                true,
                { writeShowCandidates(showCandidates, !readShowCandidates(showCandidates)) },
            )
            if (readShowCandidates(showCandidates)) {
                shot.videoCandidates.forEach { candidate ->
                    val adopted = candidate.id == shot.adoptedCandidateId
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            candidate.label + if (adopted) "（已采用）" else "",
                            modifier = Modifier.weight(1f),
                            color = if (adopted) AccentGreen else TextSecondary,
                            fontSize = 11.sp,
                        )
                        if (!adopted) {
                            CandidateActionButton("采用", Purple700) {
                                onWorkspaceChanged(repository.adoptShotCandidate(project.id, episodeId, shot.id, candidate.id))
                            }
                        }
                        CandidateActionButton("预览", Purple700) { SelectCandidatePreview(shot, candidatePreview).invoke(candidate) }
                        CandidateActionButton("保存", Purple700, CandidatePlayAction(candidate, context, scope))
                        // Discarding first asks for confirmation. The candidate is only held here
                        // until the dialog below confirms or clears it.
                        CandidateActionButton("丢弃", AccentRed) { discardingCandidate.value = candidate }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            SimpleShotAction("预览", true, PreviewRequestAction(onPreviewImage, repository, project, shot, assetTraceTag, episodeId, onWorkspaceChanged, context, promptText, hasPromptDraft))
            // The label reads as generating for any in-flight status. The button is enabled by the
            // lock flag and the typed prompt, not the stored one.
            SimpleShotAction(
                if (shot.status in setOf("queued", "submitting", "processing", "downloading")) "生成中" else "生成视频",
                !shot.generationLocked && readTextField(promptText).text.isNotBlank(),
                GenerateShotAction(shot, onGenerateImage, promptText, repository, project, assetTraceTag, episodeId, onWorkspaceChanged, context, hasPromptDraft),
                Purple700,
            )
            // Saving the video is offered only when the result file exists on disk, checked on
            // each recomposition.
            if (shot.resultVideoPath.isNotBlank() && File(shot.resultVideoPath).exists()) {
                SimpleShotAction("保存视频", true, LaunchSaveShotToGallery(scope, context, shot))
            }
        }
        if (shot.errorMessage.isNotBlank()) {
            Text(shot.errorMessage, color = AccentRed, fontSize = 10.sp)
        }
    }
    // A mention chosen in the picker is inserted at the cursor outside onValueChange, so the draft
    // flag is set to true here directly.
    if (readShowMentionPicker(showMentionPicker)) {
        MentionPickerDialog(
            project = project,
            referenceNames = shot.referenceAssetNames,
            extraNames = mentionNames,
            onDismiss = { writeShowMentionPicker(showMentionPicker, false) },
            onSelected = { name ->
                promptText.value = replaceMentionAtCursor(promptText.value, name)
                writeHasPromptDraft(hasPromptDraft, true)
                writeShowMentionPicker(showMentionPicker, false)
            },
        )
    }
    // The dialog's full selection replaces the shot's linked references in one repository call.
    if (readShowReferencePicker(showReferencePicker)) {
        ReferenceLibraryPickerDialog(
            project = project,
            selectedIds = shot.referenceAssetIds.toSet(),
            onDismiss = { writeShowReferencePicker(showReferencePicker, false) },
            onSelected = { ids ->
                onWorkspaceChanged(repository.linkShotReferenceAssets(project.id, episodeId, shot.id, ids))
                writeShowReferencePicker(showReferencePicker, false)
            },
        )
    }
    if (readShowFramePicker(showFramePicker)) {
        // The target is read when the picker composes. It decides which frame id is highlighted
        // and which frame the selected asset is stored as.
        val target = readShotFrameTarget(frameTarget)
        FrameReferenceLibraryPickerDialog(
            project = project,
            currentAssetId = if (target == ShotFrameTarget.FIRST) shot.firstFrameReferenceAssetId else shot.lastFrameReferenceAssetId,
            onDismiss = { writeShowFramePicker(showFramePicker, false) },
            onSelected = { asset ->
                onWorkspaceChanged(repository.setShotFrameReference(project.id, episodeId, shot.id, asset, target == ShotFrameTarget.FIRST))
                writeShowFramePicker(showFramePicker, false)
            },
        )
    }
    // Shown while an asset is held for preview, and closed by clearing it.
    readVideoReferenceAsset(previewAsset)?.let { asset ->
        AlertDialog(
            onDismissRequest = { previewAsset.value = null },
            confirmButton = { TextButton(onClick = { previewAsset.value = null }) { Text("关闭") } },
            title = { Text(asset.name) },
            text = { AsyncImage(model = File(asset.localPath), contentDescription = asset.name, modifier = Modifier.fillMaxWidth()) },
        )
    }
    // Shown while an asset is held for renaming. Both dismiss paths use the same clearing action.
    readVideoReferenceAsset(renamingAsset)?.let { asset ->
        AlertDialog(
            onDismissRequest = ClearRenamingAssetAction(renamingAsset),
            confirmButton = {
                TextButton(onClick = RenameReferenceAssetAction(asset, shot, repository, project, episodeId, onWorkspaceChanged, renameDraft, renamingAsset)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = ClearRenamingAssetAction(renamingAsset)) { Text("取消") } },
            title = { Text("素材名称") },
            text = { OutlinedTextField(value = renameDraft.value, onValueChange = RenameTextChangeHandler(renameDraft), label = { Text("名称") }, singleLine = true) },
        )
    }
    // The candidate preview plays the candidate's video path and clears the held preview on close.
    candidatePreview.value?.let { preview ->
        VideoPreviewDialog(preview.candidate.label, preview.candidate.videoPath) { candidatePreview.value = null }
    }
    if (showShotEditor.value) {
        ShotEditorDialog(
            project = project,
            draft = editorDraft,
            onDismiss = { showShotEditor.value = false },
            onSave = { edited ->
                if (edited.storyboardImagePath != shot.storyboardImagePath) {
                    onWorkspaceChanged(repository.setStoryboardImage(project.id, episodeId, shot.id, edited.storyboardImagePath))
                }
                // Only the editor's fields are taken, so a status stored meanwhile stays.
                onWorkspaceChanged(repository.updateShot(project.id, episodeId, shot.id) {
                    // Copies only the editor's content fields onto the stored shot and stamps
                    // updatedAt. Status, frames and candidates come from the stored copy.
                    it.copy(
                        title = edited.title, visualPrompt = edited.visualPrompt, action = edited.action, negativePrompt = edited.negativePrompt,
                        characterIds = edited.characterIds, projectAssetIds = edited.projectAssetIds, referenceAssetIds = edited.referenceAssetIds,
                        entryState = edited.entryState, exitState = edited.exitState, continuityNotes = edited.continuityNotes,
                        updatedAt = System.currentTimeMillis(),
                    )
                })
                showShotEditor.value = false
            },
            onChooseStoryboardImage = { storyboardImagePicker.launch("image/*") },
            onRemoveStoryboardImage = {},
        )
    }
    // Shown only for this shot and only while a path is stored, so clearing the image also hides
    // the overlay.
    if (storyboardPreviewShotId.value == shot.id && shot.storyboardImagePath.isNotBlank()) {
        // Wraps the storyboard image as a single-item gallery entry pointing at its local file.
        val image = GeneratedImage(id = shot.id, url = "", prompt = shot.visualPrompt, timestamp = shot.updatedAt, localPath = shot.storyboardImagePath)
        val onSave = SaveStoryboardImageResult(context, shot)
        FullscreenImageOverlay(
            request = FullscreenImageViewerRequest(listOf(image), 0, { emptyList() }, onSave),
            onDismiss = { storyboardPreviewShotId.value = null },
            onDeleteImage = ClearStoryboardImage(project.episodes.firstOrNull { it.id == episodeId }, onWorkspaceChanged, repository, project, shot, storyboardPreviewShotId),
            onSaveImage = onSave,
        )
    }
    // Edits here touch only the local mode and seconds states until save, which hands them to
    // DurationSettingsSave.
    if (showDurationSettings.value) {
        AlertDialog(
            onDismissRequest = { showDurationSettings.value = false },
            confirmButton = {
                TextButton(onClick = DurationSettingsSave(onWorkspaceChanged, repository, project, episodeId, shot, durationModeState, durationSecondsState, showDurationSettings)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showDurationSettings.value = false }) { Text("取消") } },
            title = { Text("分镜时长") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chips switch the mode, and the seconds field is shown only for
                        // custom.
                        VideoChoiceChip("自动", durationModeState.value == "auto") { durationModeState.value = "auto" }
                        VideoChoiceChip("自定义", durationModeState.value == "custom") { durationModeState.value = "custom" }
                    }
                    if (durationModeState.value == "custom") {
                        OutlinedTextField(
                            value = durationSecondsState.value.toString(),
                            onValueChange = { value -> durationSecondsState.value = value.filter(Char::isDigit).toIntOrNull() ?: 0 },
                            label = { Text("秒数") },
                            singleLine = true,
                        )
                    }
                }
            },
        )
    }
    // The title is saved trimmed. An empty title makes displayShotCardName fall back to the
    // position name.
    if (showShotNameEditor.value) {
        AlertDialog(
            onDismissRequest = { showShotNameEditor.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onWorkspaceChanged(repository.updateShot(project.id, episodeId, shot.id) { it.copy(title = shotNameDraft.value.trim()) })
                    showShotNameEditor.value = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showShotNameEditor.value = false }) { Text("取消") } },
            title = { Text("分镜名称") },
            text = { OutlinedTextField(value = shotNameDraft.value, onValueChange = { shotNameDraft.value = it }, label = { Text("名称") }, singleLine = true) },
        )
    }
    // Confirmation before discarding. The message warns that the local video file is deleted too,
    // and cancel clears the held candidate.
    readShotVideoCandidate(discardingCandidate)?.let { candidate ->
        AlertDialog(
            onDismissRequest = ClearDiscardingCandidateAction(discardingCandidate),
            confirmButton = {
                TextButton(onClick = DiscardCandidateAction(onWorkspaceChanged, repository, project, episodeId, shot, candidate, discardingCandidate)) {
                    Text("丢弃", color = AccentRed)
                }
            },
            dismissButton = { TextButton(onClick = ClearDiscardingCandidateAction(discardingCandidate)) { Text("取消") } },
            title = { Text("丢弃候选视频") },
            text = { Text("确定丢弃「${candidate.label}」吗？本地视频文件也会一并删除。") },
        )
    }
}
